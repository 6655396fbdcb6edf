package unnamed;

/**
 * Constants shared by WorldMap and Actor: the one 240 x 320 screen and more. Distances marked fx
 * are 16.16 fixed point.
 */
interface GameConstants {

    /** Screen width in pixels. */
    int SCREEN_WIDTH    = 240;

    /** Screen height in pixels. */
    int SCREEN_HEIGHT   = 320;

    /** Wrap width of centred screen texts. */
    int TEXT_WIDTH = SCREEN_WIDTH - 20;

    /** Line shown in place of a health label of 1000. */
    int TEXT_DEFAULT = 1000;

    /**
     * Falls (fx). Clear ground for FALL_START_DEPTH below the feet starts a real fall instead of a
     * hop; clear ground on down to HARD_LANDING_DEPTH makes the landing a hard one. A fall
     * shorter than MIN_FALL does no damage, and MAX_FALL or more does the full 30.
     */
    int FALL_START_DEPTH     = 20 << 16;
    /**
     * In pixels: clear ground 20 px below the feet starts a real fall, and a fall whose clear
     * ground runs on to 60 px lands hard.
     */
    int HARD_LANDING_DEPTH = 60 << 16;
    int MIN_FALL             = 40 << 16;
    int MAX_FALL       = 200 << 16;

    /**
     * What the computer does after a jump lands, by action: 1 goes on approaching, 2 and 3 go to
     * firing (2 a shot along a trajectory, 3 a blow or an area weapon).
     */
    int actionKinds[] = {
        2, 2, 2, 3, 1, 2, 2, 2, 2, 3, 2, 2,
        1, 2, 2, 3, 2, 2, 2, 2, 2, 3, 2, 2,
        2, 2, 2, 1, 2, 2, 1, 1, 2, 2, 2, 2
    };

    /** Claim marks (0 free, 1, 2) of the four cycle slots, for computer units 5..8 and 9..12. */
    int slotClaimsA[] = new int[4];
    /**
     * Interface fields are implicitly static and final, but only the references are final: these
     * arrays stay writable and every implementer shares the same four slots.
     */
    int slotClaimsB[] = new int[4];

    /**
     * Random terrain of route kind 1: nodes above ROUTE_TOP_ROW move down ROUTE_DROP_DEPTH pixels,
     * nodes from ROUTE_TOP_ROW down to ROUTE_DROP_DEPTH move ROUTE_DROP_OFFSET, so every shallow
     * node lands 64..95 pixels down. ROUTE_DROP_DEPTH is also that kind's shortest leg.
     */
    int ROUTE_DROP_DEPTH  = 64;
    int ROUTE_TOP_ROW     = 32;
    /**
     * ROUTE_DROP_OFFSET is 32. A node at row 10 moves 64 down to 74, and one at row 40 moves 32
     * down to 72.
     */
    int ROUTE_DROP_OFFSET = ROUTE_DROP_DEPTH - ROUTE_TOP_ROW;

    /** Pixels the follow camera leads an aiming unit in its facing direction. */
    int CAMERA_LEAD = SCREEN_WIDTH / 4;
}
