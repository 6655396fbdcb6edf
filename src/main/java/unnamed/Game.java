package unnamed;

import java.util.Random;

/**
 * The game's shared state, data tables and helpers. Positions and speeds are 16.16 fixed point;
 * weapons are 0..35 and effect rows (projectile modes, blast types) 0..34; teams are 0..2.
 */
final class Game {

    // ---------------------------------------------------------------- top state

    private static int battleState = 7;

    /** Turn phase: 2 an effect runs, 3 the cursor takes input, 5 the current unit was hit, 13 revive. */
    static int phase;
    static int gamePhase;
    static int turnPhase = 2;
    static int turnState;
    /** Sub-state: fire key and computer steps act only in 2. */
    static int gameState = 2;
    /** The turn timer runs out only in 2, 3 and 4. */
    static int menuState = 2;
    static int nextScreen;
    static int healthMode;

    // ---------------------------------------------------------------- mode and level

    static int gameMode;
    static int challengeType;
    static int matchType;
    static int playerMode;
    static int missionIndex = -1;
    static int levelIndex;
    static int levelBase;
    static int roundNumber;
    static int roundCounter;
    static int stageId;
    static int selectedLevel = 43;
    static int loadingProgress;
    static boolean levelLoaded;
    static boolean levelFinished;
    static boolean levelComplete;
    static boolean roundOver;
    static boolean sandboxMode;
    static boolean multiplayer;
    static boolean tutorialActive;
    static boolean training;
    static boolean tutorialShown;
    static boolean reverseFaction;
    static boolean frozen;
    static boolean paused;
    static boolean cutscene;
    static boolean inputLocked;
    static boolean ignoreInput;
    static boolean noPlanning;
    static boolean cameraLocked;
    static boolean showAllHealth;
    static boolean hudHidden;
    static boolean overlayVisible;
    static boolean dialogOpen;
    static boolean specialActive;
    static int soundFlags;
    static int cinematicDuration;
    static int resultsTimer;

    // ---------------------------------------------------------------- turn

    static Actor currentUnit;
    static int activeIndex = -1;
    static int currentTeam;
    static int focusedIndex = -1;
    static int playerIndex;
    static int assistIndex = -1;
    static int targetIndex = -1;
    static int lastHitIndex = -1;
    static int stepCount;
    static int actionCounter;
    static int turnIndex;
    static int turnNumber;
    static int turnTimer;
    static int savedTimerMs;
    /** Fuse of the timed weapons in seconds, 1..5. */
    static int fuseSeconds = 3;
    static int idleFrames;
    static int levelNumber;
    static long elapsedTime;
    static long lastEventTime;
    static boolean turnActive;
    static boolean turnStarted;
    static boolean turnEnded;
    static boolean lastTurn;
    static boolean pendingFire;
    static boolean forceTurnEnd;
    static boolean retreatPhase;
    static boolean retreatLocked;
    static boolean skipRetreat;
    static boolean timerArmed;
    static boolean warned;
    static int warnLevel;
    static boolean selectionActive;
    static boolean selectionConflict;
    static boolean selectionDirty;
    static boolean needsRefresh;
    static boolean skipSound;
    static boolean poisonApplied;

    // ---------------------------------------------------------------- shots in flight

    static Actor pendingShot;
    static Actor trackedShot;
    static Actor spawnedActor;
    static Actor aimActor;
    static int trackedShotTicks;
    static int trackedShotX;
    static int trackedShotY;
    static int savedAngle;
    static int savedX;
    static int savedY;
    static int savedVelX;
    static int savedVelY;
    static int walkerHits;
    static int spawnTimer;
    static int spawnOffset;
    static int warnCount;
    static int comboCount;
    static int chainTimer;
    static int timeCounter;
    /** Lifetime in ms of the steered walker (weapon 16) and the flyer it turns into. */
    static int walkerLifetime = 5000;
    static int shotPower;
    static int chargeTicks;
    static int chargePower;
    static int crosshairAngle;
    static boolean followProjectile;
    static boolean shotFired;
    static boolean summoned;
    static boolean switchDir;

    // ---------------------------------------------------------------- frame counters

    static int tick;
    static int lastInputTick;
    static int decorationCount;

    // ---------------------------------------------------------------- hits and stats

    static boolean hitPending;
    static boolean alertFlag;
    static int alertLevel;
    static boolean playerAlerted;
    static boolean outcomeSet;
    static boolean outcomePlayer;
    static int outcomeCode;
    static int allyHits;
    static int enemyHits;
    static int bonusCount;
    static int collectedCount;
    static int messageCount;
    static int score;

    // ---------------------------------------------------------------- wind and world

    static int wind;
    static int windSetting;
    static int windLimit = 90;
    static int gravity = 32768;
    static int[] vector = new int[2];
    static int[] minimapPixels = new int[170 * 64];
    static int minimapTop;
    static boolean healthAnimating;
    static long healthAnimStart;

    static Random random = new Random();

    // ---------------------------------------------------------------- teams

    /** Units a random map creates per team; the length is the number of teams placed. */
    static int[] teamSizes = {4, 4, 0};
    static int[] teamAliveCounts = new int[3];
    static int[] teamHealth = new int[3];
    static int[] previousTeamHealth = new int[3];
    static int[] teamHealthStep = new int[3];
    static int maxTeamHealth;
    static int[] teamCursor = new int[3];
    static int[] teamStats = new int[3];
    /** 1 while the team plays; surrender sets 0. */
    static int[] teamStatus = {1, 1, 1};

    /**
     * Team colours are tint indices, not RGB: WorldMap hands them to setTeamColor, which keeps them
     * as the unit's tint and squad (label keys need a squad below 5). The light and dark tables hold
     * the RGB of each tint for the health bars.
     */
    static int[] paletteColors = {0, 1, 2, 3, 4};
    static int[] paletteLight = {0xFF6060, 0x6080FF, 0x60E060, 0xFFE040, 0xE070FF};
    static int[] paletteDark = {0xA01818, 0x1830A0, 0x188018, 0xA08000, 0x7818A0};
    static int playerPalette;
    static int[] teamColors = {0, 1, 2};
    static int[] teamColorsLight = {0xFF6060, 0x6080FF, 0x60E060};
    static int[] teamColorsDark = {0xA01818, 0x1830A0, 0x188018};

    /** Tint a revived unit takes, per team. */
    static int[] reviveTints = {0, 1, 2};
    /** Animation of the grave sheet (7) a dying unit plays, per team. */
    static int[] deathAnims = {0, 0, 0};
    static int[] victoryAnimations = {7, 7, 7};

    // ---------------------------------------------------------------- weapons

    /**
     * Per effect row: 0 damage at the blast edge, 1 damage at the centre (hp), 2 crater radius px,
     * 3 blast radius px, 4 gravity (16.16, 65536 normal), 5 wind factor (16.16), 6 1 when the shot
     * bounces on a fuse and its planned path must stay clear.
     */
    static int[][] weaponStats = {
        {10, 50, 24, 40, 65536, 65536, 0},   // 0 shell (weapon 0)
        {10, 50, 24, 40, 65536, 32768, 1},   // 1 fuse grenade (1)
        {30, 30, 0, 16, 65536, 0, 0},        // 2 rising blow (3), torch (26)
        {10, 50, 24, 40, 65536, 0, 0},       // 3 mine
        {10, 35, 20, 30, 0, 0, 0},           // 4 air strike bomb (5, 11): straight 45° flight, as runCommand aims it
        {10, 50, 24, 40, 65536, 0, 0},       // 5 homing shell (6)
        {10, 40, 20, 35, 65536, 32768, 1},   // 6 cluster bomb (7)
        {5, 25, 14, 25, 65536, 0, 0},        // 7 cluster bomblet
        {15, 15, 0, 10, 65536, 0, 0},        // 8 shove (9)
        {10, 50, 26, 40, 65536, 0, 0},       // 9 walking and steered bombs (10, 16)
        {10, 25, 8, 12, 65536, 0, 0},        // 10 hitscan (12)
        {5, 25, 16, 25, 65536, 65536, 0},    // 11 incendiary (13)
        {5, 5, 0, 14, 65536, 0, 0},          // 12 halving blow (15); [0] is the poison per turn
        {5, 20, 10, 20, 65536, 0, 0},        // 13 drop from the sky (17)
        {10, 30, 0, 20, 0, 0, 0},            // 14 drilling shot (18); [2] is the tile it leaves
        {15, 60, 30, 50, 65536, 32768, 1},   // 15 stop-then-explode (19)
        {25, 25, 0, 16, 65536, 0, 0},        // 16 blow (21)
        {15, 60, 30, 50, 65536, 32768, 1},   // 17 bursting bomb (25)
        {10, 40, 20, 35, 65536, 0, 0},       // 18 its bomblets
        {5, 10, 12, 13, 65536, 0, 0},        // 19 drill (20), kamikaze (32)
        {10, 30, 16, 25, 65536, 0, 0},       // 20
        {20, 50, 35, 45, 65536, 0, 0},       // 21 heavy drop (28)
        {10, 40, 24, 35, 65536, 0, 0},       // 22 bombardment shell (29)
        {1, 3, 4, 10, 65536, 0, 0},          // 23 burst shot (30), fire
        {20, 70, 36, 60, 65536, 0, 0},       // 24 timed charge (31)
        {10, 40, 24, 35, 65536, 0, 0},       // 25
        {10, 40, 20, 35, 65536, 0, 0},       // 26
        {0, 0, 10, 0, 65536, 0, 0},          // 27 crater only
        {10, 40, 24, 40, 65536, 0, 0},       // 28 barrel
        {5, 25, 16, 30, 65536, 0, 0},        // 29 unit death
        {10, 40, 20, 35, 65536, 0, 0},       // 30
        {30, 30, 0, 25, 65536, 0, 0},        // 31 short shot (27)
        {10, 40, 20, 35, 65536, 0, 0},       // 32
        {5, 15, 12, 20, 65536, 0, 0},        // 33 multi-hit walker (22)
        {1, 3, 4, 10, 65536, 0, 0}           // 34 fire particle
    };

    /** Weapon to effect row, read by the computer's planning as [weapon][0]. */
    static int[][] actionTable = {
        {0}, {1}, {0}, {2}, {3}, {4}, {5}, {6}, {0}, {8}, {9}, {4},
        {10}, {11}, {0}, {12}, {9}, {13}, {14}, {15}, {19}, {16}, {33}, {0},
        {0}, {17}, {2}, {31}, {21}, {22}, {23}, {24}, {19}, {0}, {0}, {0}
    };

    /** Stock per weapon: -1 unlimited, 0 none. */
    static int[] defaultWeapons = {
        -1, -1, 2, -1, 2, 1, 1, 2, 3, -1, 1, 1,
        3, 2, 2, 1, 1, 1, 2, 1, 2, 2, 1, 1,
        1, 1, 1, 2, 1, 1, 1, 2, 2, -1, -1, -1
    };
    static int[] weaponBonus = new int[36];
    static int[][] teamWeapons = new int[3][36];
    static int[] itemsFound = new int[36];

    static int[] crateItems = {1, 4, 5, 6, 7, 10, 13, 14, 17, 19, 25, 31};

    /**
     * Computer weapon choice: four group sizes, then the groups. 1 a target in reach (walk up and
     * use), 2 a target away, 3 a fallback, 4 unused.
     */
    static byte[] weaponTable = {3, 4, 2, 0, 3, 9, 21, 0, 1, 7, 13, 0, 1};
    static byte[] altWeaponTable = {2, 4, 2, 0, 3, 15, 0, 5, 19, 30, 0, 1};
    static int aimOffset;
    static int altAimOffset;

    /**
     * Mission rows: [1] team 0 health (1: every unit 100 and challenge 3), [13] team 1 health,
     * [14] team 2 health, [10] team 1 colour - 1, [11]/[12] team 2 colour - 1.
     */
    static int[][] missionTable = {
        {0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 100, 100},
        {0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 80, 80},
        {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 3, 100, 100}
    };

    static byte[][] triggers = new byte[128][17];
    static int triggerCount;

    static Actor[] effectActors = new Actor[64];
    static int effectActorCount;

    static {
        // The 64 effect actors are made once, when the class loads, and are reused.
        for (int i = 0; i < effectActors.length; i++) {
            effectActors[i] = new Actor(0);
        }
    }

    // ---------------------------------------------------------------- state

    static void setBattleState(int state) {
        battleState = state;
    }

    static int getBattleState() {
        return battleState;
    }

    static void setPhase(int p) {
        phase = p;
    }

    static void setGamePhase(int p) {
        gamePhase = p;
    }

    static int turnPhase() {
        return turnPhase;
    }

    /** Told the weapon just fired; nothing here depends on it. */
    static void weaponFired(int weapon) {
    }

    /** Called after every walking step; it does not end the turn, and nothing here depends on it. */
    static void changeState(int state) {
    }

    static void endTurn() {
        turnActive = false;
        setBattleState(5);
    }

    /** Told that the actor's team stock of the weapon was just lowered; the stock shown changed. */
    static void useItem(Actor actor, int weapon) {
        selectionDirty = true;
    }

    /** Asks for the level to be entered again: the level counts as not loaded. */
    static void resetLevel() {
        levelLoaded = false;
    }

    static boolean isDemo() {
        return true;
    }

    static boolean isTrainingMode() {
        return training;
    }

    static boolean isTutorial() {
        return tutorialActive;
    }

    /** Losses no longer count against the player once the current unit's turn was ended by a hit. */
    static boolean isTurnLocked() {
        return turnEnded;
    }

    static boolean isFinished() {
        return levelFinished;
    }

    static boolean isLocked() {
        return inputLocked;
    }

    static boolean isModal() {
        return overlayVisible;
    }

    static boolean isHudBlocked() {
        return cutscene;
    }

    static boolean hasTarget() {
        return targetIndex != -1;
    }

    static int currentTimeStamp() {
        return (int) Input.now();
    }

    // ---------------------------------------------------------------- weapons

    /** Launch speed at full charge (16.16 pixels a frame); hitscan weapons step by it. */
    static int getSpeed(int weapon) {
        switch (weapon) {
            case 0: case 1: case 6: case 7: case 13: case 19: case 25:
                return 20 << 16;
            case 18: case 23:
                return 6 << 16;
            case 12: case 30:
                return 2 << 16;
            default:
                return 0;
        }
    }

    /** The weapon is charged: its speed scales with the power bar. */
    static boolean isCharged(int weapon) {
        switch (weapon) {
            case 0: case 1: case 6: case 7: case 13: case 19: case 25:
                return true;
            default:
                return false;
        }
    }

    /** The weapon is aimed: it shows the crosshair and takes the aim keys. */
    static boolean isAimed(int weapon) {
        switch (weapon) {
            case 0: case 1: case 6: case 7: case 12: case 13: case 18: case 19:
            case 20: case 21: case 23: case 25: case 26: case 30: case 32:
                return true;
            default:
                return false;
        }
    }

    /** The weapon has a fuse (fuseSeconds). */
    static boolean hasFuse(int weapon) {
        switch (weapon) {
            case 1: case 7: case 13: case 19: case 25: case 31:
                return true;
            default:
                return false;
        }
    }

    static boolean canUseItem(int weapon) {
        return false;
    }

    static boolean canCommand(int weapon) {
        return false;
    }

    static boolean isWeaponId(int weapon) {
        return weapon >= 0 && weapon < 36;
    }

    static boolean isEffectType(int type) {
        return type == 21 || type == 22;
    }

    // ---------------------------------------------------------------- arithmetic

    /** Sine of whole degrees, 16.16. */
    static int sin(int deg) {
        // Java's % keeps the sign, so -90 becomes -90 + 360 = 270 before the second %.
        deg = (deg % 360 + 360) % 360;
        return (int) Math.round(Math.sin(Math.toRadians(deg)) * 65536);
    }

    /** Cosine of whole degrees, 16.16. */
    static int cos(int deg) {
        deg = (deg % 360 + 360) % 360;
        return (int) Math.round(Math.cos(Math.toRadians(deg)) * 65536);
    }

    /** Bearing of (x, y) in whole degrees, -180..180: 0 along +y, 90 along +x. */
    static int angleOf(int x, int y) {
        // The arguments are swapped against atan2's (y, x), so (0, 1) gives 0 and (1, 0) gives 90.
        return (int) Math.round(Math.toDegrees(Math.atan2(x, y)));
    }

    /** The same bearing as a full turn of 0..65535. */
    static int angleFull(int x, int y) {
        // π maps to 32768. The mask wraps negative bearings: -90 degrees is -16384, which becomes
        // 49152.
        return (int) Math.round(Math.atan2(x, y) * 32768 / Math.PI) & 0xFFFF;
    }

    static int distance(int dx, int dy) {
        // The squares are taken in long: a dx of 50000 squared already overflows an int.
        return (int) sqrtFloor((long) dx * dx + (long) dy * dy);
    }

    /**
     * Returns the length of v and scales v in place to a 16.16 unit vector: the blast push and the
     * route bend use the direction left in it.
     */
    static int vectorLength(int[] v) {
        int length = distance(v[0], v[1]);
        if (length != 0) {
            // For example, (3, 4) has length 5 and becomes (39321, 52428). A zero vector is left
            // as it is and 0 is returned.
            v[0] = (int) (((long) v[0] << 16) / length);
            v[1] = (int) (((long) v[1] << 16) / length);
        }
        return length;
    }

    static long sqrtFloor(long n) {
        if (n <= 0) {
            return 0;
        }
        // Math.sqrt works in double and can be off by one for large n. The two loops settle on the
        // exact floor.
        long r = (long) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    /** The horizontal size of (x, y): 0 exactly when x is 0. */
    static int magnitude(int x, int y) {
        return Math.abs(x);
    }

    /** 0 .. |n| - 1; 0 for n = 0. */
    static int randomInt(int n) {
        if (n == 0) {
            return 0;
        }
        // nextInt() % n keeps the sign of the random value, and abs folds it into 0 .. |n| - 1. A
        // negative n gives the same range.
        return Math.abs(random.nextInt() % n);
    }

    /** lo .. hi, both included. */
    static int randomRange(int lo, int hi) {
        // When hi is lo - 1 the count is 0 and lo is returned.
        return lo + randomInt(hi - lo + 1);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The inequalities are strict: rectangles that only share an edge do not overlap, and a
        // zero width or height never overlaps.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The rectangle against the size x size square at (px, py). */
    static boolean rectOverlapsCell(int x, int y, int w, int h, int px, int py, int size) {
        return rectsOverlap(x, y, w, h, px, py, size, size);
    }

    static int fixedDiv(int a, int b) {
        // The shift is done in long so a up to the whole int range survives. fixedDiv(65536,
        // 131072) is 32768, that is 0.5. A b of 0 throws.
        return (int) (((long) a << 16) / b);
    }

    static int fixedPow(int base, int exp) {
        // A whole non-negative exponent is done by repeated 16.16 products: 0.5 (32768) squared
        // gives 16384. Anything else goes through double pow, where a negative base with a
        // fractional exponent gives NaN, which casts to 0.
        if (exp >= 0 && (exp & 0xFFFF) == 0) {
            long r = 65536;
            for (int i = exp >> 16; i > 0; i--) {
                r = r * base >> 16;
            }
            return (int) r;
        }
        return (int) (Math.pow(base / 65536.0, exp / 65536.0) * 65536);
    }

    /** n whole pixels in 16.16. */
    static int toFixed(int n) {
        return n << 16;
    }

    static short toRgb565(int argb) {
        // Red keeps 5 bits, green 6 and blue 5. 0xFFFFFF gives 0xFFFF, which is -1 as a short.
        return (short) ((argb >> 8 & 0xF800) | (argb >> 5 & 0x07E0) | (argb >> 3 & 0x001F));
    }

    static int fromRgb565(int c) {
        int r = c >> 11 & 0x1F;
        int g = c >> 5 & 0x3F;
        int b = c & 0x1F;
        // The top bits are repeated into the low ones so that full 5- and 6-bit values give 0xFF,
        // not 0xF8. The masks also undo the sign of a short passed in.
        return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    static void fillInts(int[] a, int v) {
        java.util.Arrays.fill(a, v);
    }

    static void fillBytes(byte[] a, byte v) {
        java.util.Arrays.fill(a, v);
    }

    // ---- UI / platform: screen, sprites, fonts, texts, dialogs, HUD, sound ----

    static final int screenWidth  = GameConstants.SCREEN_WIDTH;
    static final int screenHeight = GameConstants.SCREEN_HEIGHT;

    static RenderTarget screen = new RenderTarget(screenWidth, screenHeight);

    static TileSprite[] sprites = new TileSprite[54];
    static int[] frameBounds = new int[4];

    /** The sheets the actors and the HUD draw by number; finishLoading makes sure they are loaded. */
    private static final int[] ACTOR_SHEETS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    /** A font is the colour its text is drawn in. */
    static final Object mainFont    = Integer.valueOf(0xFFFFFF);
    static final Object counterFont = Integer.valueOf(0xFFFF00);
    static final Object hintFont    = Integer.valueOf(0xC0FFC0);
    static final Object fontSmall   = Integer.valueOf(0xE0E0E0);
    static final Object fontLarge   = Integer.valueOf(0xFFC040);
    static final Object teamFont0   = Integer.valueOf(0xFF8080);
    static final Object teamFont1   = Integer.valueOf(0x80A0FF);
    static final Object teamFont2   = Integer.valueOf(0x80FF80);

    /** A line of text being put together; '|' starts a new line when drawn. */
    static final class Text {
        private final StringBuilder chars = new StringBuilder();

        void clear() {
            chars.setLength(0);
        }

        void append(String s) {
            chars.append(s);
        }

        void append(int n) {
            chars.append(n);
        }

        void append(Text t) {
            chars.append(t.chars);
        }

        /** The text becomes the number n. */
        void setNumber(int n) {
            chars.setLength(0);
            chars.append(n);
        }

        public String toString() {
            return chars.toString();
        }
    }

    static Text textBuffer  = new Text();
    static Text textBuilder = new Text();

    /** Open dialogs, innermost last; activeDialog is the innermost one's text. */
    static Object activeDialog;
    static Object queuedDialog;
    static int dialogDepth = -1;
    private static final java.util.ArrayList<Object> dialogs = new java.util.ArrayList<Object>();

    /** The short-lived message line. */
    private static int messageId = -1;
    private static long messageEnd;
    private static long warnedSecond = -1;

    /** Weapon names are the texts 100 + weapon. */
    private static final int WEAPON_NAMES = 100;

    static String itemName(int weapon) {
        return Resources.text(WEAPON_NAMES + weapon);
    }

    static void loadImage(int id) {
        sprites[id] = TileSprite.load(id);
    }

    static void unloadImage(int id) {
        sprites[id] = null;
    }

    static void ensureSprite(int id) {
        if (sprites[id] == null) {
            loadImage(id);
        }
    }

    static void finishLoading() {
        for (int ii = 0; ii < ACTOR_SHEETS.length; ii++) {
            ensureSprite(ACTOR_SHEETS[ii]);
        }
    }

    static void drawText(Text text, int x, int y, int anchor) {
        drawLines(Resources.graphics, text.toString(), x, y, 0, anchor, Resources.font);
    }

    static void drawText(Text text, int x, int y, int width, int anchor) {
        drawLines(Resources.graphics, text.toString(), x, y, width, anchor, Resources.font);
    }

    static void drawText(Text text, int x, int y, int anchor, Object font) {
        drawLines(Resources.graphics, text.toString(), x, y, 0, anchor, font);
    }

    static void drawString(int textId, int x, int y, int width, int anchor, Object font) {
        drawLines(Resources.graphics, Resources.text(textId), x, y, width, anchor, font);
    }

    static void showLabel(int textId, int x, int y, int anchor, Object font) {
        drawLines(Resources.graphics, Resources.text(textId), x, y, 0, anchor, font);
    }

    static void drawWeaponIcon(int weapon, int x, int y) {
        sprites[10].drawFrame(weapon, x, y, 0);
    }

    /**
     * Draws text in the font's colour, broken at '|' and, when width is above 0, wrapped at word
     * ends to that width. The anchor's vertical bits place the whole block.
     */
    private static void drawLines(RenderTarget g, String s, int x, int y, int width, int anchor, Object font) {
        java.util.ArrayList<String> lines = new java.util.ArrayList<String>();
        String[] parts = s.split("\\|");
        for (int ii = 0; ii < parts.length; ii++) {
            String line = "";
            String[] words = parts[ii].split(" ");
            for (int jj = 0; jj < words.length; jj++) {
                if (width > 0 && line.length() > 0 && g.stringWidth(line + " " + words[jj]) > width) {
                    lines.add(line);
                    line = words[jj];
                } else {
                    line = line.length() > 0 ? line + " " + words[jj] : words[jj];
                }
            }
            lines.add(line);
        }
        int lineHeight = g.fontHeight();
        if ((anchor & RenderTarget.BOTTOM) != 0) {
            y -= lines.size() * lineHeight;
        } else if ((anchor & RenderTarget.VCENTER) != 0) {
            y -= lines.size() * lineHeight / 2;
        }
        g.setColor(((Integer) font).intValue());
        for (int ii = 0; ii < lines.size(); ii++) {
            g.drawString(lines.get(ii), x, y + ii * lineHeight, (anchor & (RenderTarget.HCENTER | RenderTarget.LEFT | RenderTarget.RIGHT)) | RenderTarget.TOP);
        }
    }

    /** Fills with the colour over what is already drawn; the top byte is how far it has faded. */
    static void fillRectAlpha(RenderTarget g, int argb, int x, int y, int w, int h) {
        // The top byte counts the fade as the white flash does: 0 the full colour, 255 none.
        int alpha = 255 - (argb >>> 24);
        // A top byte of 0 draws the plain colour without reading back any pixels.
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int back = g.getPixel(x + i, y + j);
                int c = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    // Shifts 0, 8 and 16 blend blue, green and red. At alpha 128, red 0x80 over
                    // black gives 0x80 * 128 / 255 = 0x40.
                    c |= (((argb >> shift & 255) * alpha + (back >> shift & 255) * (255 - alpha)) / 255) << shift;
                }
                pixels[j * w + i] = c;
            }
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, false);
    }

    /**
     * A cross 75 pixels from aimActor along the aim angle (65536 = 180 degrees, 0 = straight down),
     * on the side it faces, from the same point 12 pixels above its feet that the unit aims from.
     */
    static void drawCrosshair(RenderTarget g, int angle) {
        // 65536 maps to 180 degrees, so 32768 is 90 degrees, a level aim. 4915200 is 75 << 16, and
        // the two >> 16 bring sine times radius back to whole pixels. state[5] sets the side.
        int deg = angle * 180 >> 16;
        int x = (aimActor.posX >> 16) - WorldMap.cameraWorldX + (aimActor.state[5] * (int) (4915200L * sin(deg) >> 16) >> 16);
        int y = (aimActor.posY >> 16) - WorldMap.cameraWorldY - 12 + ((int) (4915200L * cos(deg) >> 16) >> 16);
        g.setColor(0xFF0000);
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 5, x, y + 5);
    }

    /**
     * Turn timer (top left), current weapon and stock (top centre), wind (top right), team health
     * bars (bottom); all hidden while hudHidden. The message line and the open dialog are drawn
     * always.
     */
    static void drawHud(RenderTarget g) {
        // The sea below the water line (WorldMap.waterLineY), half seen through.
        int sea = WorldMap.waterLineY - WorldMap.cameraWorldY;
        if (sea < screenHeight) {
            fillRectAlpha(g, 0x80204080, 0, sea, screenWidth, screenHeight - sea);
        }
        if (!hudHidden) {
            if (WorldMap.timerState != 0 && !WorldMap.freePlay) {
                // Seconds round up: 1 ms left shows 1, and only 0 or less shows 0.
                long seconds = WorldMap.timerRemaining > 0L ? (WorldMap.timerRemaining + 999L) / 1000L : 0L;
                g.setColor(0x000000);
                g.fillRect(2, 2, 28, 16);
                g.setColor(0xFFFFFF);
                g.drawRect(2, 2, 28, 16);
                drawLines(g, String.valueOf(seconds), 16, 10, 0, RenderTarget.HCENTER | RenderTarget.VCENTER, seconds < 6L ? counterFont : mainFont);
            }
            if (currentUnit != null && currentUnit.state[15] >= 0) {
                int weapon = currentUnit.state[15];
                int stock = teamWeapons[currentUnit.state[3]][weapon];
                drawLines(g, itemName(weapon) + (stock == -1 ? "" : " x" + stock), screenWidth >> 1, 3, 0, RenderTarget.HCENTER | RenderTarget.TOP, mainFont);
                // The fuse seconds, while the count that setting them starts (state[22]) runs down.
                if (currentUnit.state[22] > 0) {
                    drawLines(g, String.valueOf(fuseSeconds), screenWidth >> 1, 3 + g.fontHeight(), 0, RenderTarget.HCENTER | RenderTarget.TOP, counterFont);
                }
            }
            // The bar is 26 pixels for a wind of 0.25 pixel per frame per frame.
            int windBar = (int) ((long) wind * 26 >> 14);
            // 26 is half the 56-pixel box, whose centre is screenWidth - 32.
            if (windBar > 26) {
                windBar = 26;
            } else if (windBar < -26) {
                windBar = -26;
            }
            g.setColor(0xFFFFFF);
            g.drawRect(screenWidth - 60, 6, 56, 6);
            g.setColor(0x40C0FF);
            // A negative bar starts its length to the left of the centre, so it grows leftwards.
            g.fillRect(windBar >= 0 ? screenWidth - 32 : screenWidth - 32 + windBar, 7, Math.abs(windBar), 5);
            for (int team = 0; team < teamHealth.length; team++) {
                int health = shownHealth(team);
                if (health > 0) {
                    // The bar is at most 100 pixels, full at maxTeamHealth. Health above that is
                    // capped.
                    int length = Math.min(100, health * 100 / maxTeamHealth);
                    g.setColor(teamColorsLight[team]);
                    // Team rows are 6 pixels apart, bar 4 pixels high.
                    g.fillRect((screenWidth >> 1) - 50, screenHeight - 18 + team * 6, length, 4);
                }
            }
        }
        // The line stays 2000 ms after showLine.
        if (messageId != -1 && Input.now() < messageEnd) {
            drawLines(g, Resources.text(messageId), screenWidth >> 1, 60, GameConstants.TEXT_WIDTH, RenderTarget.HCENTER | RenderTarget.TOP, mainFont);
        }
        if (activeDialog != null) {
            g.setColor(0x202040);
            g.fillRect(8, screenHeight - 86, screenWidth - 16, 60);
            g.setColor(0xFFFFFF);
            g.drawRect(8, screenHeight - 86, screenWidth - 16, 60);
            drawLines(g, activeDialog.toString(), screenWidth >> 1, screenHeight - 82, screenWidth - 28, RenderTarget.HCENTER | RenderTarget.TOP, mainFont);
        }
    }

    /** Opens the dialog with text id on top of any open one; a and b are kept by nothing here. */
    static void startDialog(int id, int a, int b) {
        dialogs.add(Resources.text(id));
        // dialogDepth is the index of the innermost dialog, -1 when none is open.
        dialogDepth = dialogs.size() - 1;
        activeDialog = dialogs.get(dialogDepth);
    }

    /** Closes the n innermost dialogs. */
    static void popDialog(int n) {
        for (int ii = 0; ii < n; ii++) {
            // n must not exceed the open dialogs: removing from an empty list throws.
            dialogs.remove(dialogs.size() - 1);
        }
        dialogDepth = dialogs.size() - 1;
        activeDialog = dialogDepth >= 0 ? dialogs.get(dialogDepth) : null;
    }

    private static void showLine(int id) {
        messageId = id;
        messageEnd = Input.now() + 2000L;
    }

    static void showMessage(int id) {
        showLine(id);
    }

    static void showNotice(int id) {
        showLine(id);
    }

    static void showTalk(int id) {
        showLine(id);
    }

    static void setHud(int id) {
        showLine(id);
    }

    static void setHint(int id) {
        showLine(id);
    }

    /** Shows one text picked from first..last, or first alone when last is -1. */
    static void postMessage(int first, int last) {
        showLine(last < 0 ? first : randomRange(first, last));
    }

    /** The overlay, cursor and tutorial step asked for have no picture here (6/9, -1, 5 are no text ids). */
    static void setOverlay(int overlay) {
    }

    static void setCursor(int mode) {
    }

    static void setTutorialStep(int step) {
    }

    static void playSound(int id) {
        Sound.play(id);
    }

    static void stopSound() {
        Sound.stop();
    }

    /** Called every frame of the last seconds of a turn; sounds once per second. */
    static void playWarning(int id) {
        // The whole second changes once per 1000 ms. warnedSecond starts at -1, so the first call
        // always sounds.
        long second = WorldMap.timerRemaining / 1000L;
        if (second != warnedSecond) {
            warnedSecond = second;
            Sound.warning(id);
        }
    }

    static void vibrate(int ms) {
        Sound.vibrate(ms);
    }

    static void vibrate() {
        vibrate(80);
    }

    // ---------------------------------------------------------------- level entry, frames, turns

    /** A battle state of 5 ended the turn; it passes once the world is quiet. */
    private static boolean turnOver;
    private static boolean windScreen;

    /** Enters a match on a random map (level -1) or the fixed level given, up to the first turn. */
    static void startLevel(int level, int seed) {
        // Any negative level means a random map.
        boolean randomMap = level < 0;
        if (multiplayer) {
            // The six units that the placing code covers (Actor.parkOtherWorms), three a team.
            teamSizes = new int[] {3, 3, 0};
        }
        WorldMap.pathNodes = new int[512][2];
        WorldMap.enterLevel(randomMap, level, -1, seed);
        for (int col = 0; col < 15; col++) {
            WorldMap.markEdges(col);
        }
        WorldMap.setupLevel(randomMap ? -1 : level);
        // The loop builds the tile layer 90 times and leaves loadingProgress at 108.
        for (loadingProgress = 18; loadingProgress < 108; loadingProgress++) {
            WorldMap.buildTileLayer();
        }
        // A fixed level spawns its actors before loadMap reaches its own finishLoading.
        finishLoading();
        WorldMap.loadMap(randomMap, level);
        WorldMap.spawnPathActors();
        updateWind();
        levelLoaded = true;
        battleState = 7;
        turnIndex = 0;
        currentTeam = -1;
        nextTurn();
        if (multiplayer) {
            // Multiplayer: every unit but the current one is parked, to be placed by hand (battle state 18).
            Actor.placedCount = 0;
            Actor.parkOtherWorms();
            WorldMap.stopTimer();
            WorldMap.cameraCenterX = currentUnit.posX >> 16;
            WorldMap.cameraCenterY = currentUnit.posY >> 16;
            WorldMap.setCameraMode(2);
            // The timer stays stopped until placing ends in frame().
            battleState = 18;
        }
    }

    /** One frame: keys, the world, the timer, the turn, the picture. */
    static void frame() {
        tick++;
        if (!levelLoaded) {
            return;
        }
        if (windScreen) {
            Actor.handleWindKeys();
            updateWind();
            // The wind screen stays open until the battle state is 7 again.
            windScreen = battleState != 7;
        } else if (battleState == 7 && currentUnit != null) {
            // The key that places a parked unit also closes the innermost dialog. The unit reads
            // no input on that frame.
            if (activeDialog != null && Input.isPressed(4112)) {
                popDialog(1);
            } else if (currentUnit.state[12] == 1 && (!turnOver || retreatPhase)) {
                Actor.resetFlags();
                currentUnit.readInput();
                // Not in the retreat: a weapon chosen there (issueCommand clears stepCount) could fire again.
                if (!turnOver && Input.isPressed(1 << 14)) {
                    selectNextWeapon();
                }
                if (Input.isPressed(1 << 19)) {
                    // The wind-setting screen: the units hold still until handleWindKeys closes it.
                    Actor.savedWindSetting = windSetting;
                    Actor.cameraLocked = true;
                    overlayVisible = true;
                    battleState = 3;
                    windScreen = true;
                }
            }
        } else if (battleState == 11 && --cinematicDuration <= 0) {
            // A level's camera pan (timed action 90) ran its frames: back to the turn and its unit.
            battleState = 7;
            WorldMap.followActor(activeIndex);
        } else if (battleState == 18) {
            // Placing: the arrows move the view, fire drops the next parked unit at its centre; the turn starts once all stand.
            if (Input.isPressed(4112)) {
                currentUnit.placeParkedWorm();
            }
            // Turn play starts only once every parked unit is placed and nothing moves.
            if (!unitParked() && worldQuiet()) {
                battleState = 7;
                WorldMap.followActor(activeIndex);
                WorldMap.startTimer();
            }
        }
        WorldMap.updateFrame();
        WorldMap.updateTimer();
        updateTurn();
        // state[22] runs down one a frame; the HUD shows the fuse while it is above 0.
        if (currentUnit != null && currentUnit.state[22] > 0) {
            currentUnit.state[22]--;
        }
        WorldMap.render(screen);
        if (windScreen) {
            // The HUD's wind bar follows the setting, and the setting is shown in the middle.
            drawHud(screen);
            drawLines(screen, String.valueOf(windSetting), screenWidth >> 1, screenHeight >> 1, 0, RenderTarget.HCENTER | RenderTarget.VCENTER, counterFont);
        }
        if (battleState == 12) {
            // resultsTimer is 0 on the first results frame, so the count runs once. updateTurn
            // sets it back to 0 before it opens the results.
            if (resultsTimer++ == 0) {
                // A level's timed action 92 opens the results mid-turn too: the one team left standing won.
                int alive = 0;
                for (int team = 0; team < 3; team++) {
                    if (hasLivingUnit(team)) {
                        alive++;
                        winningTeam = team;
                    }
                }
                if (alive != 1) {
                    winningTeam = -1;
                }
            }
            drawResults(screen);
        }
    }

    /**
     * The wind from the player's setting, whose limit (windLimit - 10) is the full wind of 0.25
     * pixel per frame per frame, and the ambient particles set drifting and falling with it.
     */
    static void updateWind() {
        // With windLimit 90 the divisor is 80, so a setting of 80 gives 16384 (0.25 in 16.16) and
        // a setting of 40 gives 8192.
        wind = windSetting * 16384 / (windLimit - 10);
        WorldMap.updateParticleDrift();
    }

    /** The human's weapon choice: the next weapon after the current one that the team has in stock. */
    static void selectNextWeapon() {
        int team = currentUnit.state[3];
        // The view goes back on the unit, leaving the last weapon's cursor mode.
        WorldMap.followActor(activeIndex);
        for (int i = 1; i <= 36; i++) {
            // Adding 36 keeps the index in range when state[15] is -1: -1 + 1 + 36 is 36, and % 36
            // gives weapon 0. Since i runs 1..36, the current weapon is tried last.
            int w = (currentUnit.state[15] + i + 36) % 36;
            // 33 keeps the current weapon (it only has side effects), so the cycle would never get past it.
            if (w != 33 && teamWeapons[team][w] != 0 && currentUnit.issueCommand((byte) w)) {
                return;
            }
        }
    }

    private static void updateTurn() {
        // endTurn's battle state 5 becomes 7 again here, with turnOver carrying the end of the
        // turn.
        if (battleState == 5) {
            battleState = 7;
            turnOver = true;
            Actor.resetFlags();
        }
        // Phase 5: the current unit was hit and its timer stopped; its turn is over.
        if (forceTurnEnd || phase == 5) {
            forceTurnEnd = false;
            turnOver = true;
        }
        // The retreat's grace counts only while the timer runs; a stopped timer (the unit was hit) ends it.
        if (!turnOver || retreatPhase && WorldMap.timerState != 0 || battleState != 7 || !worldQuiet()) {
            return;
        }
        // Damage lands on one pass and the win check waits for a later one. Returning here lets
        // the popups and any deaths play out, and the next quiet frame finds nothing pending.
        if (applyDamage()) {
            return;
        }
        WorldMap.startHealthBarAnimation();
        int alive = 0;
        int winner = -1;
        for (int team = 0; team < 3; team++) {
            if (hasLivingUnit(team)) {
                alive++;
                winner = team;
            }
        }
        // No team left alive is a draw (-1). One team left alive is the winner.
        if (alive <= 1) {
            winningTeam = alive == 1 ? winner : -1;
            resultsTimer = 0;
            WorldMap.stopTimer();
            setBattleState(12);
            return;
        }
        nextTurn();
    }

    /** A unit that placeParkedWorm would still place: one of the first six, hidden, while placings are left. */
    private static boolean unitParked() {
        // The loop stops once placedCount is above 5: after six placings nothing counts as parked.
        for (int i = 0; i < 6 && Actor.placedCount <= 5; i++) {
            if ((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 16) != 0) {
                return true;
            }
        }
        return false;
    }

    /** True when no actor is moving, flying, landing, dying or sinking, and no shot is live. */
    private static boolean worldQuiet() {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            // An actor with both 0x08 and 0x10 set never keeps the world busy. Otherwise a
            // classifyOrder other than 200, any kind 2 actor, or a kind 1 actor on command 8 does.
            if (WorldMap.actorActiveFlags[i] == 1 && (a.flags & 0x18) != 0x18 && (a.classifyOrder() != 200 || a.kind == 2 || a.kind == 1 && a.command == 8)) {
                return false;
            }
        }
        return true;
    }

    /** Pending damage onto health, with the "- N" popups. True when any unit took some. */
    private static boolean applyDamage() {
        boolean hurt = false;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            // Pending damage is zeroed before it is subtracted, so it lands once however often
            // this runs.
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 1 && a.intParams[9] > 0) {
                int damage = a.intParams[9];
                a.intParams[9] = 0;
                a.health -= damage;
                // Only a unit with neither 0x08 nor 0x10 set gets the popup. The health still
                // drops either way.
                if ((a.flags & 0x18) == 0) {
                    WorldMap.spawnItemActor((byte) 1, a.posX >> 16, a.posY >> 16).intParams[0] = damage;
                }
                hurt = true;
            }
        }
        return hurt;
    }

    /** The team's bar: from the total before the last startHealthBarAnimation one step a frame to the new total. */
    static int shownHealth(int team) {
        // For example, a previous total of 300, a step of 2 and 10 frames elapsed give 280. A
        // positive step counts down and a negative one counts up, and the real total shows once
        // the count passes it.
        int shown = previousTeamHealth[team] - teamHealthStep[team] * (int) ((Input.now() - healthAnimStart) / Input.FRAME_MS);
        return healthAnimating && (teamHealthStep[team] > 0 ? shown > teamHealth[team] : shown < teamHealth[team]) ? shown : teamHealth[team];
    }

    static boolean hasLivingUnit(int team) {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            // A busy unit does not count as living, even with health left.
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 1 && a.state[3] == team && !a.isBusy() && a.health > 0) {
                return true;
            }
        }
        return false;
    }

    /** Starts the next team's turn with its next living unit. */
    static void nextTurn() {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            // Only 0x10 is cleared, and only on units that lack 0x08. A unit with both bits keeps
            // them.
            if (WorldMap.actors[i].kind == 1 && (WorldMap.actors[i].flags & 0x18) == 0x10) {
                WorldMap.actors[i].flags &= ~0x10;
            }
            // The hit-once mark of the last turn's torch and drilling shot.
            WorldMap.actors[i].alreadyHit = false;
        }
        // The do-while always moves on at least one team. With currentTeam -1 from startLevel, the
        // first turn is team 0's if it has a living unit. At least one team must have one, or this
        // never ends.
        do {
            currentTeam = (currentTeam + 1) % 3;
        } while (!hasLivingUnit(currentTeam));
        turnIndex++;
        poisonApplied = false;
        WorldMap.applyTurnDamage();
        // From the second turn on, each turn has a 1 in 3 chance of a supply drop.
        if (turnIndex > 1 && randomInt(3) == 0) {
            WorldMap.spawnSupplyDrop();
        }
        int i = WorldMap.nextTeamActor();
        teamCursor[currentTeam] = i;
        currentUnit = WorldMap.actors[i];
        // A turn-ending flag (state[18]) set in another turn does not end this one.
        currentUnit.state[18] = 0;
        activeIndex = i;
        stepCount = 0;
        turnOver = false;
        turnEnded = false;
        retreatPhase = false;
        skipRetreat = false;
        pendingFire = false;
        // Each turn starts the steered walker with the full 5000 ms.
        walkerLifetime = 5000;
        battleState = 7;
        WorldMap.followActor(i);
        // After a shot the view stays on the blast (camera mode 4) until the unit moves, then comes back to it (activeIndex).
        WorldMap.followActive = true;
        WorldMap.startTimer();
        // A unit with state[12] 1 takes keys. Any other is the computer's, which starts at step 50
        // with its per-turn counters cleared.
        if (currentUnit.state[12] == 1) {
            phase = 3;
        } else {
            phase = 2;
            Actor.aiStepDone = false;
            // The computer's per-turn counters: no-plan retries, jumps, failed blows, the waits.
            Actor.aimPauseDone = Actor.dropDone = false;
            Actor.noPlanRetries = Actor.jumpCount = Actor.failedBlows = 0;
            // Step 50 is where each computer turn begins.
            currentUnit.setAiStep((byte) 50);
        }
        WorldMap.fireTriggers((short) 65, null, false);
    }

    static int winningTeam = -1;

    /** The results screen: the winning team, or a draw. */
    static void drawResults(RenderTarget g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(winningTeam < 0 ? 0xFFFFFF : teamColorsLight[winningTeam]);
        // The team is shown counting from 1.
        g.drawString(winningTeam < 0 ? Resources.text(31) : Resources.text(30) + " " + (winningTeam + 1), 120, 150, RenderTarget.HCENTER | RenderTarget.VCENTER);
    }
}
