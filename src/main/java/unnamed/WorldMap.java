/*
 * Keeps the whole battle world in static state: a byte-per-pixel wall map of the 960 × 384
 * playfield, textured 64-pixel tiles built from it, the camera, a fixed pool of 250 actors, level
 * triggers and timed actions, and the turn timer. A level is built in stages. enterLevel carves a
 * route into wallBuffer while viewOriginX and viewOriginY are still 0, either from a seeded random
 * route or from path records. setupLevel then moves the playfield to a 192-pixel origin and
 * classifies tiles, buildTileLayer textures one tile per loading step, and loadMap places actors,
 * weapons and colours. Each frame, updateFrame moves the camera, the tile window and the actors,
 * and render draws the backdrop, visible actors and terrain. Terrain edits go through setPixelAt
 * followed by refreshTile, so the cached tile pixels stay in step with wallBuffer.
 */
package unnamed;

/**
 * Implementing GameConstants lets constants such as ROUTE_DROP_DEPTH, ROUTE_TOP_ROW,
 * ROUTE_DROP_OFFSET and CAMERA_LEAD be used unqualified. Every member is static, so there is
 * exactly one world at a time.
 */
public final class WorldMap implements GameConstants {

    /**
     * Width of the tile window in columns: the screen width rounded up to whole 64-pixel tiles,
     * plus two spare columns. Example: a 240-pixel screen gives (240 + 63) / 64 = 4, plus 2 = 6.
     * It is computed once, when the class is first used, so Game.screenWidth must already be set
     * by then.
     */
    private static int tilesWide = (Game.screenWidth + 64 - 1) / 64 + 2;
    /**
     * Row count of tileWindow. The window is indexed by tile / mapCols directly, so its rows line
     * up one-to-one with map rows from the top.
     */
    private static int tilesHigh = 9;

    /**
     * Recounted at the end of loadMap as the number of teams whose total health is non-zero.
     */
    static int livingTeamCount = 2;

    /**
     * elapsedMs accumulates wall-clock milliseconds between updateFrame calls, using lastFrameTime
     * as the previous stamp; enterLevel resets both.
     */
    private static int elapsedMs;
    private static long lastFrameTime;

    /**
     * While fadeAlpha is below 255, updateCamera raises it by fadeStep each frame and render lays
     * a white overlay of that alpha over the screen. Once it reaches 255, fadeStep returns to 40.
     */
    static int fadeAlpha = 255;
    static int fadeStep  = 40;

    /**
     * enterLevel zeroes the entry of the fixed level it loads, so levelIndex must stay below 24.
     */
    private static int freeKeys[] = new int[24];

    /**
     * One slot per playfield tile (15 × 6 = 90), each 64 × 64 colours in RGB565. A null slot means
     * the tile has not been textured.
     */
    private static short tileCache[][];

    static int waterLineY;
    private static int levelResourceId;
    static boolean freePlay;
    private static boolean terrainLocked;
    static boolean boolFlagB;
    static boolean boolFlagC;
    static boolean boolFlagD;
    static boolean boolFlagE;
    static boolean boolFlagF;

    /**
     * Shade-2 wall colour for each level image, indexed by currentLevel - 43, so it covers levels
     * 43 to 47.
     */
    private static int mapColor[] = {2436621, 3751995, 5061401, 7616000, 3223343};

    /**
     * Set once the revive crate (item 24) has been handed out in challenge 5, so later drops in
     * that challenge fall back to the other crate.
     */
    static boolean reviveCrateGiven = false;
    /**
     * loadMap sets this to the first player slot.
     */
    static int nextTargetSlot = -1;

    /**
     * Seven ints per random decoration: sprite id, x, y and the four sprite bounds. Three
     * decorations fill the 21 entries; a fixed level leaves them all zero.
     */
    static int decorationInfo[] = null;
    private static int decorationInfoLength = 0;

    /**
     * Map pixel at the top-left corner of the screen.
     */
    public static int cameraWorldX, cameraWorldY;

    /**
     * 0 scrolls only when the pan point nears an edge, 1 glides to targetX/targetY, 2 centres on
     * the pan point, and 3 follows an actor. Mode 4 has only an exit action, in setCameraMode.
     */
    public static int    cameraMode;
    private static int targetX, targetY;

    /**
     * True only after a call to moveCameraTowardTarget finds the camera already on target; the
     * step that lands there still leaves it false.
     */
    public static boolean cameraAtTarget = false;
    /**
     * Glide speed in pixels per frame. It restarts at 8 on every new target and grows by 4 per
     * frame up to cameraMaxSpeed.
     */
    private static int     cameraSpeed = 0;

    /**
     * When non-zero, caps a single camera step in 1/64-pixel units; see moveCameraTowardTarget.
     */
    static int cameraStepCap    = 0;
    static int cameraMaxSpeed = 30;

    /**
     * Distance from the view's top-left to the pan point, captured when a glide starts, so the pan
     * point travels with the view and ends at the same place on screen.
     */
    private static int cameraTargetOffsetX, cameraTargetOffsetY;
    /**
     * Pan point in map pixels. Player panning moves it, and modes 0 and 2 derive the view from it.
     */
    public static int cameraCenterX = Game.screenWidth / 2;
    public static int cameraCenterY = Game.screenHeight / 2;

    /**
     * Per-frame pan step, 13 pixels on the first frame of holding and 26 after that.
     */
    private static int panDeltaX, panDeltaY;

    /**
     * Handle of the followed actor (the slot is in the low 16 bits, see actorByHandle), or -1.
     */
    public static int     followSlot       = -1;
    public static boolean followActive    = false;
    /**
     * Shake state: shakeCounter counts frames up to shakeLimit, and shakeMagX and shakeMagY bound
     * the random offset on each axis.
     */
    private static boolean     shakeActive     = false;
    private static int     shakeCounter    = 0;
    private static int     shakeLimit      = 0;
    private static int     shakeMagX, shakeMagY;

    /**
     * One flag per map tile: 8 fully solid, 16 mixed, 32 empty. renderWorld and buildTilePixels
     * use it to skip work or to pick the draw path.
     */
    private static byte tileFlags[];
    /**
     * Image id of the terrain texture and of the level, 43 to 47 when picked at random; -1 before
     * any level.
     */
    public static int    currentLevel     = -1;
    private static int    levelBackdrop = -1;

    /**
     * Map size in tiles including the border (21 × 10 after setupLevel); mapPadTiles is the total
     * border width in tiles, half on each side.
     */
    private static int mapCols;
    private static int mapRows;
    private static int mapTileCount;
    private static int mapPadTiles = 0;

    /**
     * tileWindow holds ARGB pixels for the columns around the camera as a ring: windowOriginX is
     * the leftmost map column held, and windowRing is the physical slot of that column.
     * textureFrames keeps one copied texture frame per tile parity, and tileScratch is the shared
     * output buffer of buildTilePixels.
     */
    private static int[][][] tileWindow;
    private static int windowOriginX, windowRing;
    private static int[][] textureFrames;
    private static int[] tileScratch = new int[4096];

    /**
     * Random-route control points in 16.16 map pixels; route kinds use 4, 5 or 8 of the 16 rows.
     */
    private static int pathPointCount;
    private static int pathPoints[][] = new int[16][2];

    /**
     * Route nodes in 16.16 pixels, consumed four at a time by curvePoint and one actor per node by
     * spawnPathActors.
     */
    private static int pathNodeCount;
    static int pathNodes[][];

    /**
     * Seeded generator state plus the route kind and the bend factors that enterLevel derives from
     * the seed for subdivideRoute.
     */
    private static int randomSeed, pathKind, wobbleA, wobbleB, curveScaleA, curveScaleB;

    /**
     * Whole map size in pixels, border included; setupLevel grows them from the bare 960 × 384
     * playfield to 1344 × 640.
     */
    static int trueSizeX = 960, trueSizeY = 384;
    private static int playfieldWidth = 960, playfieldHeight = 384;

    /**
     * Probe results from drawSegment in 16.16: where the solid count last changed, and where it
     * first changed.
     */
    private static int hitX, hitY;
    static int firstHitX, firstHitY;

    /**
     * actors is the main pool of 250, each Actor created once with its slot index. actorsRendered
     * holds seven per-frame draw lists (draw layers 0 to 6) filled by collectVisible, and
     * terrainActor is the kind-7 actor loadMap allocates first.
     */
    static Actor          actors[];
    private static Actor actorsRendered[][];
    private static int                 actorRenderCounts[];
    static Actor terrainActor;

    /**
     * 1 marks a slot in use. removeActor leaves players (kind 1) at 1 so they stay in the team
     * range.
     */
    static byte actorActiveFlags[];
    /**
     * actorRangeStart/actorRangeCount describe the consecutive block of player slots. The marker
     * (kind 12) and blocker (kind 13) pairs record the first slot and count placed by placeActors,
     * with -1 meaning none yet.
     */
    static int actorRangeStart = -1, actorRangeCount, markerActorIndex, markerCount, blockerActorIndex, blockerCount;
    /**
     * Number of kind-19 actors allocated this level; type-64 triggers compare against it.
     */
    static int ownedActorCount  = 0;
    static int firstPathActor, pathActorCount = 0;
    static boolean allowCameraFollow = true;
    static int lastTimeStamp = -1;

    /**
     * One past the highest slot ever activated, lowered by removeActor. Loops over the pool stop
     * here rather than at 250.
     */
    static int activeActorCount;

    // one byte per map pixel: 0 empty, 1 path, 2..7 wall shades
    private static byte wallBuffer[] = new byte[368640];
    /**
     * Map pixel where the 960 × 384 playfield begins. It is 0 while enterLevel carves the route
     * and 192 after setupLevel; setPixelAt and getPixelAt subtract it, so anything outside the
     * playfield reads as empty.
     */
    static int viewOriginX = 0;
    static int viewOriginY = 0;
    static int viewPadY    = 0;
    /**
     * Turn-timer state: timerStart is when the turn began and timerPausedSpan the time spent
     * paused, both in Input.now() milliseconds. timerHoldStart and timerGrace drive the retreat
     * phase.
     */
    public static long     timerRemaining;
    private static long     timerStart;
    private static long     timerDuration   = 46000L;
    public static long timerPausedSpan = 0L;
    public static  int     timerState;
    public static  long     timerHoldStart;
    public static  long     timerGrace;
    public static  boolean     timerExpired = false;

    /**
     * Area and event triggers (types 60 to 65) and timed actions (types 80 to 96), each
     * preallocated 250 at a time by enterLevel and filled in order by loadEntities.
     */
    private static  int     triggerCount;
    private static  int     timedActionCount;
    private static Trigger triggerArray[];
    private static Trigger timedActions[];



    /**
     * Releases the level's memory: triggers, texture frames, the tile window and every tile-cache
     * slot, then puts the camera and tile window back at column 0 and removes all actors. The next
     * level rebuilds these lazily in buildTileLayer and updateTileWindow.
     */
    static void reset() {
        timedActionCount   = 0;
        triggerCount       = 0;
        triggerArray    = null;
        timedActions  = null;
        System.gc();
        textureFrames = null;
        tileWindow = null;
        if (tileCache != null) {
            for (int i = 0; i < 90; i++) {
                if (tileCache[i] != null) {
                    tileCache[i] = null;
                }
            }
        }
        windowOriginX = 0;
        windowRing = 0;
        cameraWorldX = 0;
        cameraWorldY = 0;
        System.gc();
        clearAllActors();
        Game.levelLoaded = false;
        System.gc();
    }


    /**
     * Starts a level: resets turn, camera, actor pool and trigger state, then fills wallBuffer
     * with a route outline. A random map builds the route from routeKind and seed (-1 picks either
     * at random). A fixed map reads route nodes from resource record 149 + 2 × levelIndex.
     * setupLevel must run afterwards, since carving is done with the playfield origin at 0.
     */
    static void enterLevel(boolean useRandomMap, int levelIndex, int routeKind, int seed){
        int pathRecord = 0;

        lastFrameTime = Input.now();
        elapsedMs = 0;
        Game.levelFinished       = false;
        resetCamera();
        markerActorIndex         = -1;
        markerCount         = 0;
        actorRangeStart        = -1;
        actorRangeCount     = 0;
        blockerActorIndex      = -1;
        blockerCount      = 0;
        ownedActorCount    = 0;
        Actor.shellsSpawned  = 0;
        Game.levelLoaded      = false;
        Actor.bombardmentActive = false;
        Actor.cursorShown = false;
        Actor.followCamera          = false;
        Game.turnPhase       = 2;
        Game.fillInts(Game.teamCursor, 0);
        Game.fillInts(Game.teamAliveCounts, 0);
        Game.fillInts(Game.teamStats, 0);
        freePlay          = false;
        terrainLocked          = false;
        boolFlagB          = false;
        boolFlagC          = false;
        boolFlagD          = false;
        boolFlagF          = false;
        boolFlagE         = false;
        // Training mode starts with boolFlagF set; every other mode clears all six level flags.
        if (Game.isTrainingMode()) {
            boolFlagF = true;
        }
        ensureActorPool();
        timedActionCount         = 0;
        triggerCount           = 0;
        // Every slot gets its Trigger object up front; loadEntities only resets and fills the next
        // unused one, so nothing is allocated while loading.
        triggerArray      = new Trigger[250];
        timedActions       = new Trigger[250];
        for (int ii = 0; ii < 250; ii++) {
            triggerArray[ii] = new Trigger();
        }
        for (int ii = 0; ii < 250; ii++) {
            timedActions[ii] = new Trigger();
        }
        Game.roundCounter         = 0;
        Game.turnNumber          = 0;
        Game.messageCount = 0;
        tileFlags      = null;
        tileCache           = null;
        System.gc();
        trueSizeX          = 960;
        viewOriginX              = 0;
        trueSizeY      = 384;
        viewOriginY   = 0;
        viewPadY    = 0;
        // With no border yet, the water line sits 64 pixels above the playfield bottom: 384 - 64 =
        // 320.
        waterLineY = trueSizeY - 64;
        Game.gravity          = 32768;
        Game.turnStarted = false;
        Game.healthAnimating = false;
        Game.queuedDialog         = null;
        Game.activeDialog          = null;
        Game.hudHidden = false;
        timerExpired  = false;
        Game.screen.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (useRandomMap) {
            int seedValue = seed;
            int kind = routeKind;
            if (routeKind == -1) {
                kind = Game.randomInt(4);
            }
            // A missing seed is drawn from Game.random and then passed once through rand(), so the
            // seed the level keeps is a generator output.
            if (seedValue == -1) {
                randomSeed = Game.random.nextInt();
                seedValue = rand();
            }
            viewOriginX = 0;

            // Two bend factors come from the seed's low 16 bits read as two base-101 digits, each
            // 0 to 100. (w << 16) / 50 + 32768 maps 0..100 to about 0.5..2.5 in 16.16. Example: w
            // = 50 gives 65536 + 32768 = 98304, which is 1.5.
            int lowBits = seedValue & 0xffff;
            wobbleA = lowBits % 101;
            wobbleB = lowBits / 101 % 101;
            // Reseeding with seedValue before the first rand() below makes the whole route a
            // function of the seed alone, so the same seed and kind rebuild the same map.
            randomSeed = seedValue;
            pathKind = kind;
            wobbleA = (wobbleA << 16) / 50 + 32768;
            wobbleB = (wobbleB << 16) / 50 + 32768;
            // curveScaleA lies in 1.0..2.0 and curveScaleB in 1.0..1.5 (16.16). They stretch the
            // sideways bend in x and y separately.
            curveScaleA = 65536 + (rand() & 0xffff);
            curveScaleB = 65536 + (rand() & 0xffff) / 2;

            // control points of the route, in 16.16 map coordinates
            switch (kind) {
                // Points are in sixteenths of the playfield. Example for kind 0: the start is 1 ×
                // 960 / 16 = 60 across and 384 - 1 = 383 down, the route rises to 6 × 384 / 16 =
                // 144 and comes back down at 15 × 960 / 16 = 900.
                case 0:
                    pathPointCount = 4;
                    pathPoints[0][0] = 1 * playfieldWidth / 16 << 16;
                    pathPoints[0][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[1][0] = 2 * playfieldWidth / 16 << 16;
                    pathPoints[1][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[2][0] = 14 * playfieldWidth / 16 << 16;
                    pathPoints[2][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[3][0] = 15 * playfieldWidth / 16 << 16;
                    pathPoints[3][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    break;
                case 1:
                    pathPointCount = 4;
                    pathPoints[0][0] = 1 * playfieldWidth / 16 << 16;
                    pathPoints[0][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[1][0] = 2 * playfieldWidth / 16 << 16;
                    pathPoints[1][1] = 12 * playfieldHeight / 16 << 16;
                    pathPoints[2][0] = 14 * playfieldWidth / 16 << 16;
                    pathPoints[2][1] = 12 * playfieldHeight / 16 << 16;
                    pathPoints[3][0] = 15 * playfieldWidth / 16 << 16;
                    pathPoints[3][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    break;
                case 2:
                    pathPointCount = 5;
                    pathPoints[0][0] = 1 * playfieldWidth / 16 << 16;
                    pathPoints[0][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[1][0] = 2 * playfieldWidth / 16 << 16;
                    pathPoints[1][1] = 4 * playfieldHeight / 16 << 16;
                    pathPoints[2][0] = 8 * playfieldWidth / 16 << 16;
                    pathPoints[2][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[3][0] = 14 * playfieldWidth / 16 << 16;
                    pathPoints[3][1] = 4 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[4][0] = 15 * playfieldWidth / 16 << 16;
                    pathPoints[4][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    break;
                case 3:
                    pathPointCount = 8;
                    pathPoints[0][0] = 1 * playfieldWidth / 16 << 16;
                    pathPoints[0][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    pathPoints[1][0] = 2 * playfieldWidth / 16 << 16;
                    pathPoints[1][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[2][0] = 5 * playfieldWidth / 16 << 16;
                    pathPoints[2][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[3][0] = 6 * playfieldWidth / 16 << 16;
                    pathPoints[3][1] = 16 * playfieldHeight / 16 << 16;
                    pathPoints[4][0] = 10 * playfieldWidth / 16 << 16;
                    pathPoints[4][1] = 16 * playfieldHeight / 16 << 16;
                    pathPoints[5][0] = 11 * playfieldWidth / 16 << 16;
                    pathPoints[5][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[6][0] = 14 * playfieldWidth / 16 << 16;
                    pathPoints[6][1] = 6 * playfieldHeight / 16 << 16;
                    pathPoints[7][0] = 15 * playfieldWidth / 16 << 16;
                    pathPoints[7][1] = 16 * playfieldHeight / 16 - 1 << 16;
                    break;
                default:
                    break;
            }
            // Kind 1 stops splitting at ROUTE_DROP_DEPTH pixels instead of 64.
            if (kind == 1) {
                buildRoute(kind, ROUTE_DROP_DEPTH);
            } else {
                buildRoute(kind, 64);
            }
        } else {
            Game.challengeType = 0;
            // Fixed levels use two records each, starting at 149: level 3 reads its route from
            // 155, and loadMap reads its entities from 156.
            int record = 149;
            for (int ii = 0; ii < levelIndex; ii++) {
                record += 2;
            }
            freeKeys[levelIndex] = 0;
            pathRecord = record;
            pathNodeCount = 0;

            try {
                ByteReader is = null;
                try {
                    is = new ByteReader(record);
                    // Each block starts with a little-endian 16-bit node count, followed by that
                    // many x, y pairs. Each coordinate is a little-endian signed 16-bit pixel
                    // value, shifted into 16.16.
                    while (is.available() > 0) {
                        int blockLength = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
                        for (int ii = 0; ii < blockLength; ii++) {
                            pathNodes[pathNodeCount][0] = (short) ((is.read() & 0xFF) + ((is.read() & 0xFF) << 8)) << 16;
                            pathNodes[pathNodeCount][1] = (short) ((is.read() & 0xFF) + ((is.read() & 0xFF) << 8)) << 16;
                            pathNodeCount++;
                        }
                    }
                } catch (Exception e) {
                }
                is.close();
                ByteReader.clearCache();
                System.gc();
            } catch (Exception e) {
            }
            // The buffer is cleared before carving because carvePath toggles pixels and would
            // otherwise combine with the previous level's map.
            Game.fillBytes(wallBuffer, (byte)0);
            carvePath();
        }
        // Stays 0 for random maps; loadMap only reads it for fixed levels.
        levelResourceId = pathRecord;
    }


    /**
     * Paints a sprite into the terrain. Opaque sprite pixels become wall state 4 in wallBuffer,
     * and their colours go into the matching tileCache slot, so the stamp becomes part of diggable
     * ground. With onlyEmpty, only pixels that were empty are painted. The sprite is first pushed
     * back inside the playfield where it would overhang an edge.
     */
    private static void stampSprite(int x, int y, int spriteId, boolean onlyEmpty) {
        Game.ensureSprite(spriteId);
        TileSprite sprite = Game.sprites[spriteId];
        int[] bounds = sprite.getBounds(0, 0, 0);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int left = x + bounds[0];
        int top = y + bounds[1];
        if (left < viewOriginX) {
            left = viewOriginX;
        }
        if (top < viewOriginY) {
            top = viewOriginY;
        }
        if (left + width >= 960 + viewOriginX) {
            left = viewOriginX + 960 - width;
        }
        if (top + height >= 384 + viewOriginY) {
            top = 384 + viewOriginY - height;
        }
        int[] pixels = new int[width * height];
        sprite.getPixels(pixels, 0, width, height);
        int firstCol = left / 64;
        int firstRow = top / 64;
        int lastCol = (left + width) / 64;
        int lastRow = (top + height) / 64;
        // Visits every 64-pixel tile the clamped rectangle touches; tiles in the border or below
        // the playfield are skipped.
        for (int tx = firstCol; tx <= lastCol; tx++) {
            for (int ty = firstRow; ty <= lastRow; ty++) {
                int tile = tx + ty * mapCols;
                if (viewOriginX / 64 <= tx && tx < mapCols && viewOriginY / 64 <= ty && ty < mapRows - viewPadY / 64) {
                    int rowBase = tile - viewOriginY / 64 * mapCols;
                    // Converts a map tile to its playfield slot by removing the border columns.
                    // Example with a 3-tile border on a 21-column map: tile 87 (column 3, row 4)
                    // gives rowBase 87 - 63 = 24 and slot 24 - (1 + 2 × 1) × 3 = 15, the first
                    // slot of playfield row 1.
                    int slot = rowBase - (1 + 2 * (rowBase / mapCols)) * (viewOriginX / 64);
                    if (tileCache != null && tileCache[slot] == null) {
                        // An untextured tile gets a blank colour slot and is marked mixed, so
                        // renderWorld draws it through the tile window.
                        tileCache[slot] = new short[4096];
                        tileFlags[tile] = 16;
                    }
                    int baseX = tile % mapCols << 6;
                    int baseY = tile / mapCols << 6;
                    for (int px = 0; px < 64; px++) {
                        for (int py = 0; py < 64; py++) {
                            int sx = baseX - left + px;
                            int sy = baseY - top + py;
                            int color;
                            // A sprite pixel counts when any of its top 8 (alpha) bits is set. The
                            // onlyEmpty test reads wallBuffer before this pixel is written.
                            if (sx >= 0 && sx < width && sy >= 0 && sy * width < pixels.length
                                    && ((color = pixels[sx + sy * width]) & ~0xffffff) != 0
                                    && (!onlyEmpty || getPixelAt(baseX + px, baseY + py) == 0)) {
                                setPixelAt(baseX + px, baseY + py, (byte) 4);
                                tileCache[slot][px + (py << 6)] = Game.toRgb565(color);
                            }
                        }
                    }
                    // The tile is rebuilt once after all its pixels change, so the visible window
                    // picks up the stamp.
                    refreshTile(tile);
                }
            }
        }
    }


    /**
     * One world tick. It turns held input into panning, then moves the camera and tile window,
     * updates actors, and counts down timed actions, running each action's effect once when its
     * count runs out. Any exception ends the tick silently.
     */
    static void updateFrame(){
        long msecsThisFrame = Input.now();

        elapsedMs = (int) (elapsedMs + (msecsThisFrame - lastFrameTime));
        lastFrameTime = msecsThisFrame;

        try {

            // Panning is off in battle state 7 while the menu is in state 11, 4 or 7, and in
            // camera modes 1 and 3.
            if ((Game.getBattleState() != 7 || Game.menuState != 11 && Game.menuState != 4 && Game.menuState != 7) && (cameraMode == 2 || cameraMode == 0)) {

                // Holding input 2052 or 8200 moves the pan point toward smaller or larger x.
                // Reversing zeroes the old delta first, so the turn is immediate: a delta of +26
                // becomes -13 on the first reversed frame. Releasing both stops it at once.
                if (Input.isHeld(2052)) {
                    if (panDeltaX > 0) {
                        panDeltaX = 0;
                    }
                    panDeltaX -= 13;
                    if (panDeltaX < -26) {
                        panDeltaX = -26;
                    }

                } else if (Input.isHeld(8200)) {
                    if (panDeltaX < 0) {
                        panDeltaX = 0;
                    }
                    panDeltaX += 13;
                    if (panDeltaX > 26) {
                        panDeltaX = 26;
                    }

                } else {
                    panDeltaX = 0;
                }

                if (Input.isHeld(513)) {
                    if (panDeltaY > 0) {
                        panDeltaY = 0;
                    }
                    panDeltaY -= 13;
                    if (panDeltaY < -26) {
                        panDeltaY = -26;
                    }

                } else if (Input.isHeld(32770)) {
                    if (panDeltaY < 0) {
                        panDeltaY = 0;
                    }
                    panDeltaY += 13;
                    if (panDeltaY > 26) {
                        panDeltaY = 26;
                    }

                } else {
                    panDeltaY = 0;
                }

                if (panDeltaX > 0) {
                    cameraCenterX += panDeltaX;
                    // The pan centre stays at least 15 pixels inside the map horizontally and 10
                    // above waterLineY.
                    if (cameraCenterX > trueSizeX - 15) {
                        cameraCenterX = trueSizeX - 15;
                    }
                } else if (panDeltaX < 0) {
                    cameraCenterX += panDeltaX;
                    if (cameraCenterX < 15) {
                        cameraCenterX = 15;
                    }
                }

                if (panDeltaY > 0) {
                    cameraCenterY += panDeltaY;
                    if (cameraCenterY > waterLineY - 10) {
                        cameraCenterY = waterLineY - 10;
                    }
                } else if (panDeltaY < 0) {
                    cameraCenterY += panDeltaY;
                    // The pan point may rise 55 pixels above the map top, except in battle state
                    // 18, or in state 7 with one of the listed weapon ids in the selected actor's
                    // state[15], where it stops 25 pixels below the top.
                    int minY = -55;
                    if (Game.getBattleState() == 7 && (Game.currentUnit.state[15] == 14 || Game.currentUnit.state[15] == 28 || Game.currentUnit.state[15] == 17 || Game.currentUnit.state[15] == 6 || Game.currentUnit.state[15] == 17 || Game.currentUnit.state[15] == 5 || Game.currentUnit.state[15] == 11) || Game.getBattleState() == 18) {
                        minY = 25;
                    }
                    if (cameraCenterY < minY) {
                        cameraCenterY = minY;
                    }

                }
            }
            // The camera moves first so that the tile window and the actors work from this frame's
            // view.
            updateCamera();
            updateTileWindow();

            updateActors();

            for (int ii = 0; ii < timedActionCount; ii++) {
                Trigger action = timedActions[ii];
                if (action.enabled) {
                    // params[0] counts frames up to params[1]; on the frame after it reaches
                    // params[1] the action is disabled and its effect runs once.
                    if (action.params[0] < action.params[1]) {
                        action.params[0]++;

                    } else {
                        action.enabled = false;

                        switch (action.type) {

                            case 80:
                            {
                                // Type 80 brings the actor with key params[2] back into play.
                                final Actor actor = findActorByKey(action.params[2]);
                                if (actor != null) {
                                    activateActor(actor.index);
                                }
                            }
                            break;

                            case 81:
                                // Type 81 opens dialog params[2]; if the selected actor has
                                // state[12] equal to 1 it is given command 0 first, and a positive
                                // values[2] also ends the turn.
                                if (Game.currentUnit != null && Game.currentUnit.state[12] == 1) {
                                    Game.currentUnit.setCommand((byte) 0);
                                }
                                Game.startDialog(action.params[2], -1, action.values[1]);
                                if (action.values[2] > 0) {
                                    Game.forceTurnEnd = true;
                                }

                                break;

                            case 82:
                                // Type 82 enables up to seven triggers by key, taken from
                                // params[2] to params[8]; type 83 below disables up to six, from
                                // params[2] to params[7]. An entry of -1 is skipped.
                                for (int ai = 2; ai <= 8; ai++) {
                                    if (action.params[ai] != -1) {
                                        findTriggerByKey(action.params[ai]).enabled = true;
                                    }
                                }
                                break;

                            case 83:
                                for (int ai = 2; ai <= 7; ai++) {
                                    if (action.params[ai] != -1) {
                                        findTriggerByKey(action.params[ai]).enabled = false;
                                    }
                                }
                                break;

                            case 84:
                            {
                                final Actor spot = findActorByKey(action.params[2]);
                                if (spot != null) {
                                    // Only one attached effect exists at a time: the old one is
                                    // removed before a kind-5 actor is made at the spot. It uses
                                    // animation values[1] when that is set and the spot's state[5]
                                    // is 1, otherwise values[0].
                                    if (Actor.attachedEffect != null) {
                                        removeActor(Actor.attachedEffect.index);
                                        Actor.attachedEffect = null;
                                    }
                                    final Actor created = allocActor(5, actors);
                                    created.spawn(5, spot.posX, spot.posY);
                                    created.setSpriteBank(5);
                                    created.state[0] = action.values[0];
                                    created.state[1] = action.values[1];

                                    if (created.state[1] != -1 && spot.state[5] == 1) {
                                        created.setAnimation(created.state[1]);

                                    } else {
                                        created.setAnimation(created.state[0]);
                                    }
                                    created.flags &= ~0x40;

                                    Actor.attachedEffect = created;
                                }

                            }
                            break;

                            case 85:
                                if (findActorByKey(action.params[2]) != null && Actor.attachedEffect != null) {
                                    removeActor(Actor.attachedEffect.index);
                                    Actor.attachedEffect = null;
                                }
                                break;

                            case 86:
                                // Type 86 sets the six level flags from values[0..5]; clearing
                                // boolFlagC turns camera following back on and records the time.
                                freePlay    = action.values[0] > 0;
                                terrainLocked             = action.values[1] > 0;
                                boolFlagB   = action.values[2] > 0;
                                boolFlagC = action.values[3] > 0;
                                boolFlagD = action.values[4] > 0;
                                boolFlagE     = action.values[5] > 0;
                                if (!boolFlagC) {
                                    allowCameraFollow = true;
                                    lastTimeStamp         = Game.currentTimeStamp();
                                }
                                break;


                            case 87:
                            {
                                final Actor actor = findActorByKey(action.params[4]);
                                if (actor != null) {

                                    // Type 87 brings an actor back at params[2], params[3],
                                    // restored to full health (state[11]) and dropped to the
                                    // ground below that point. With freePlay it also zeroes the
                                    // turn timer.
                                    final short dropX   = action.params[2];
                                    final short dropY  = action.params[3];
                                    activateActor(actor.index);
                                    actor.spriteBank         = 1;
                                    actor.command        = 0;
                                    actor.setDirection(-1);
                                    actor.intParams[5]       = 32768;
                                    actor.health            = actor.state[11];
                                    actor.setAnimation(7);
                                    actor.resetVelocity();
                                    actor.state[18]      = 0;
                                    Actor.fallDamage       = 0;
                                    actor.isLocked = false;
                                    actor.setCommand((byte) 16);
                                    actor.state[10]          = 0;
                                    actor.setAnimation(48);
                                    actor.flags |= 0x40;

                                    actor.moveTo(dropX << 16, actor.findGround(dropX, dropY, false) << 16);

                                    if (freePlay) {
                                        Game.turnTimer = 0;
                                    }
                                }

                            }
                            break;

                            case 88:
                            {
                                final Actor actor = findActorByKey(action.params[2]);
                                if (actor != null) {
                                    actor.state[15] = action.values[0];
                                }
                            }
                            break;

                            case 89:
                            {
                                final Actor actor = findActorByKey(action.params[2]);
                                if (actor != null) {
                                    // Type 89 takes weapons from the actor's team: values[0] of -1
                                    // empties the whole row and puts the weapon away; otherwise
                                    // one weapon is zeroed, and put away only if the selected
                                    // actor held it.
                                    if (action.values[0] == -1) {
                                        Game.fillInts(Game.teamWeapons[actor.state[3]], 0);
                                        actor.state[15] = -1;
                                        actor.setCommand((byte) 1);
                                    } else {
                                        Game.teamWeapons[actor.state[3]][action.values[0]] = 0;
                                        if (Game.currentUnit != null && Game.currentUnit == actor && Game.currentUnit.state[15] == action.values[0]) {
                                            Game.currentUnit.state[15] = -1;
                                            actor.setCommand((byte) 1);
                                        }
                                    }
                                }
                            }
                            break;

                            case 90:
                                // Type 90 centres the view on the map point in params[2],
                                // params[3] and plays a cinematic for params[4].
                                setCameraTarget(action.params[2] - (Game.screenWidth >> 1), action.params[3] - (Game.screenHeight >> 1));
                                Game.setBattleState(11);
                                Game.cinematicDuration = action.params[4];
                                break;

                            case 91:
                            {
                                final Actor actor = findActorByKey(action.params[2]);
                                if (actor != null) {
                                    // Flags 0x18 are the bits removeActor sets; kind 19 also has
                                    // its wall pixels cleared.
                                    actor.flags |= 0x18;
                                    if (actor.kind == 19) {
                                        clearActorArea(actor);
                                    }
                                }
                            }
                            break;

                            case 92:
                                Game.resultsTimer = 0;
                                Game.setBattleState(12);
                                break;

                            case 93:
                            {
                                final Actor actor = findActorByKey(action.params[2]);
                                if (actor != null) {
                                    Game.teamWeapons[actor.state[3]][action.values[0]] = action.values[1];
                                }
                            }
                            break;

                            case 94:
                            {
                                final Actor entityToAffect = findActorByKey(action.params[4]);
                                if (entityToAffect != null) {
                                    final short destX = action.params[2];
                                    final short destY = action.params[3];

                                    // Type 94 moves the actor with key params[4] to params[2],
                                    // params[3]. A visible player walks there (at once when
                                    // values[0] is 1, otherwise delayed). A visible kind-19 actor
                                    // clears its old area and stores the destination in
                                    // intParams[0..1] with state[0] = 1, keeping its sprite bank.
                                    // Anything else is teleported.
                                    if (entityToAffect.kind == 1 && (entityToAffect.flags & 0x18) == 0) {
                                        if (action.values[0] == 1) {
                                            entityToAffect.tryMoveTo(destX << 16, destY << 16);
                                        } else {
                                            entityToAffect.beginDelayedMove(destX << 16, destY << 16);
                                        }
                                    } else if (entityToAffect.kind == 19 && (entityToAffect.flags & 0x18) == 0) {

                                        final int savedSpriteBank = entityToAffect.spriteBank;

                                        entityToAffect.setSpriteBank(1);
                                        entityToAffect.animation = -1;
                                        entityToAffect.setAnimation(entityToAffect.state[1]);

                                        clearActorArea(entityToAffect);
                                        entityToAffect.intParams[0] = destX << 16;
                                        entityToAffect.intParams[1] = destY << 16;
                                        entityToAffect.state[0] = 1;

                                        entityToAffect.setSpriteBank(savedSpriteBank);

                                    } else {
                                        entityToAffect.posX = destX << 16;
                                        entityToAffect.posY = destY << 16;
                                    }
                                }
                            }
                            break;

                            case 95:
                                // Type 95 pops every open dialog level and drops the active
                                // dialog.
                                while (Game.dialogDepth >= 0) {
                                    Game.popDialog(1);
                                }
                                Game.activeDialog = null;
                                break;

                            case 96:
                                if (action.values[0] == 0) {
                                    Game.hudHidden = true;
                                } else {
                                    Game.hudHidden = false;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            // While a unit is drowning, one kind-8 actor is made per tick and the random spawn is
            // skipped; otherwise one is made on about a third of ticks.
            if (Actor.unitDrowning) {
                allocActor(8, actors);
                return;
            }
            if (Game.randomInt(3) == 0) {
                allocActor(8, actors);
            }

        } catch (Exception e) {
        }
    }


    /**
     * Draws a frame: clip, a parallax backdrop, the visible actors and terrain via collectVisible
     * and renderWorld, then the fade overlay. Exceptions are swallowed so a bad frame draws
     * nothing further.
     */
    static void render(final RenderTarget g){

        try {

            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            TileSprite.setTarget(g);

            // The backdrop scrolls at a fifth of the camera speed and repeats every 480 pixels.
            // Example: cameraWorldX = 1000 gives offset 200, so copies start at x = -200 and 280,
            // enough to cover a 240-pixel screen.
            int backdropOffset = cameraWorldX / 5 % 480;

            for (int ii = 0; ii <= (Game.screenWidth - (480 - backdropOffset)) / 480 + 1; ii++){
                Game.sprites[levelBackdrop].drawFrame(0, ii * 480 - backdropOffset, 0, 0);
            }

            collectVisible();

            renderWorld(g);

            if (fadeAlpha < 255) {
                Game.fillRectAlpha(g, 16777215 + (fadeAlpha << 24), 0, 0, Game.screenWidth, Game.screenHeight);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Textures one playfield tile per loading step: step 18 builds slot 0, step 19 slot 1, and so
     * on. Each filled pixel takes the colour of the texture frame chosen by tile parity, or a
     * per-level shade for wall states 2 to 7. Empty tiles (flag 32) get no cache slot.
     */
    static void buildTileLayer() {

        int slot = Game.loadingProgress - 18;

        if (slot < 0 || slot > 90) {
            return;
        }
        // Same slot-to-tile mapping as setupLevel. Example with the 3-tile border: slot 16 gives
        // 16 + 3 + 1 × 6 + 63 = 88, which is column 4, row 4 of the 21-column map.
        int tileIndex = slot + mapPadTiles / 2 + slot / 15 * mapPadTiles + viewOriginY / 64 * mapCols;


        if (tileFlags[tileIndex] == 32) {
            return;
        }
        // Four texture frames alternate by column and row parity, so neighbouring tiles don't
        // repeat the same image.
        int frame = tileParity(tileIndex);

        if (textureFrames == null) {
            textureFrames = new int[Game.sprites[currentLevel].frameCount][];
        }
        // Texture frames are copied out once each and kept in textureFrames until reset().
        if (textureFrames[frame] == null) {
            textureFrames[frame] = new int[4096];
            System.arraycopy(Game.sprites[currentLevel].getFramePixels(frame, 0, 0), 0, textureFrames[frame], 0, 4096);
        }

        if (tileCache == null) {
            tileCache = new short[90][];
        }

        tileCache[slot] = new short[4096];

        final int tileX = tileIndex % mapCols;
        final int tileY = tileIndex / mapCols;

        for (int ii = 0; ii < 64; ii++) {

            for (int oi = 0; oi < 64; oi++) {
                int pixelState = getPixelAt((tileX << 6) + ii, (tileY << 6) + oi);
                if (pixelState == 0) {
                    continue;
                }
                int pixel = ii + (oi << 6);
                int color = textureFrames[frame][pixel];
                // Shaded pixels are rewritten to -1 (read back as 255) once coloured, so later
                // rebuilds by buildTilePixels treat them as plain filled wall. States 1 and 255
                // keep the texture colour.
                if (pixelState == 2) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    color = mapColor[currentLevel - 43];
                } else if (pixelState == 3) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    // Shade colours exist only for level images 43 to 47; on any other level the
                    // texture colour stays.
                    switch (currentLevel) {
                        case 43:
                            color = 6005776;
                            break;
                        case 44:
                            color = 13758170;
                            break;
                        case 45:
                            color = 16637020;
                            break;
                        case 46:
                            color = 12612109;
                            break;
                        case 47:
                            color = 9211020;
                            break;
                        default:
                            break;
                    }
                } else if (pixelState == 4) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    switch (currentLevel) {
                        case 43:
                            color = 4151309;
                            break;
                        case 44:
                            color = 11653562;
                            break;
                        case 45:
                            color = 16107806;
                            break;
                        case 46:
                            color = 9126144;
                            break;
                        case 47:
                            color = 7566194;
                            break;
                        default:
                            break;
                    }
                } else if (pixelState == 5) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    switch (currentLevel) {
                        case 43:
                            color = 2768645;
                            break;
                        case 44:
                            color = 10139811;
                            break;
                        case 45:
                            color = 13936923;
                            break;
                        case 46:
                            color = 6433792;
                            break;
                        case 47:
                            color = 6382433;
                            break;
                        default:
                            break;
                    }
                } else if (pixelState == 6) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    switch (currentLevel) {
                        case 43:
                            color = 923136;
                            break;
                        case 44:
                            color = 6254436;
                            break;
                        case 45:
                            color = 8871186;
                            break;
                        case 46:
                            color = 4659712;
                            break;
                        case 47:
                            color = 3553336;
                            break;
                        default:
                            break;
                    }
                } else if (pixelState == 7) {
                    setPixelAt((tileX << 6) + ii, (tileY << 6) + oi, (byte) -1);
                    switch (currentLevel) {
                        case 43:
                            color = 923136;
                            break;
                        case 44:
                            color = 1907997;
                            break;
                        case 45:
                            color = 4666903;
                            break;
                        case 46:
                            color = 3610368;
                            break;
                        case 47:
                            color = 2039069;
                            break;
                        default:
                            break;
                    }
                }
                tileCache[slot][pixel] = Game.toRgb565(color);
            }
        }
    }


    /**
     * Starts the health-bar animation toward new team totals. The drop is spread over about 20
     * steps, and the ±2 keeps the step non-zero. Example: a drop from 300 to 200 gives 100 / 20 +
     * 2 = 7 per step. Nothing changes while freePlay is set.
     */
    static void startHealthBarAnimation() {

        if (freePlay) {
            return;
        }
        // The old totals are kept in previousTeamHealth so the bar can count down from them toward
        // the new totals.
        System.arraycopy(Game.teamHealth, 0, Game.previousTeamHealth, 0, 3);
        Game.fillInts(Game.teamHealth, 0);

        // Only players in the team slot range that are not busy count toward a team's total.
        for (int ii = actorRangeStart; ii < actorRangeStart + actorRangeCount; ii++) {
            if (actors[ii].kind == 1 && !actors[ii].isBusy()) {

                Game.teamHealth[actors[ii].state[3]] += actors[ii].health;

            }
        }
        Game.healthAnimating = true;

        for (int ii = 0; ii < 3; ii++) {
            Game.teamHealthStep[ii] = (Game.previousTeamHealth[ii] - Game.teamHealth[ii]) / 20;
            if (Game.teamHealthStep[ii] > 0) {
                Game.teamHealthStep[ii] += 2;
            } else {
                Game.teamHealthStep[ii] += -2;
            }
        }

        Game.healthAnimStart = Input.now();
    }


    /**
     * Sorts active actors into their layer lists for this frame. The view is widened by 100 pixels
     * left and right and 80 above and below, so actors just off screen are still drawn as they
     * enter. The selected actor is always drawn. actor.drawLayer must be 0..6.
     */
    static void collectVisible() {

        // The lists are rebuilt from scratch each frame; each layer can hold all 250 actors, so no
        // bound check is needed.
        Game.fillInts(actorRenderCounts, 0);

        for (int ii = 0; ii < activeActorCount; ii++) {

            if (actorActiveFlags[ii] != 1) {
                continue;
            }
            final Actor actor = actors[ii];

            final int layer = actor.drawLayer;

            if (Game.rectsOverlap(cameraWorldX - 100, cameraWorldY - 80, Game.screenWidth + 100 + 100, Game.screenHeight + 80 + 80, (actor.posX >> 16) + actor.bounds[0], (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1]) || actor == Game.currentUnit) {
                actorsRendered[layer][actorRenderCounts[layer]] = actors[ii];
                actorRenderCounts[layer]++;
            }
        }
    }

    /**
     * Finishes level setup after terrain and tiles exist. Random maps get three decorations, the
     * players at spaced ground positions, and then markers and blockers. Fixed maps load their
     * entities and fire start triggers. Both then spawn ambient actors, total team health, set
     * each team's weapons and colours, and fill the player slot tables.
     */
    public static void loadMap(final boolean randomMap, final int level) {

        if (randomMap) {
            decorationInfoLength = 0;

            int decoSprite = 18;

            if (decorationInfo != null) {
                decorationInfo = null;
            }

            decorationInfo = new int[21];

            // Each decoration comes from the level's group of five sprites (randInt excludes the
            // upper bound, so 18..22 for level 43). It is placed somewhere in one of the first
            // three quarters of the playfield width.
            for (int a = 0; a < 3; a++) {

                switch (currentLevel) {
                    case 43:
                        decoSprite = randInt(18, 23);
                        break;

                    case 44:
                        decoSprite = randInt(23, 28);
                        break;

                    case 45:
                        decoSprite = randInt(28, 33);
                        break;

                    case 46:
                        decoSprite = randInt(33, 38);
                        break;

                    case 47:
                        decoSprite = randInt(38, 43);
                        break;

                    default:
                        break;
                }

                // spanEnd equals viewOriginX + (a + 1) × 240, so with a 192 origin, a = 1 gives
                // the band 432..672.
                int spanStart   = viewOriginX + a * 960 / 4;
                int spanEnd = viewOriginX + ((a + 1) * 15 << 6) / 4;

                Game.ensureSprite(decoSprite);
                int decoX                   = 0;
                int decoY                   = 0;
                int decoBounds[] = Game.sprites[decoSprite].getBounds(0, 0, 0);
                // try twice to find an open spot within the visible band
                for (int attempt = 0; attempt < 2; attempt++) {
                    decoX = randInt(spanStart, spanEnd);

                    // Walks down from the map top until the pixel below is solid, which finds the
                    // terrain surface at decoX; if none is found it stops at trueSizeY.
                    for (decoY = 0; isOpenBelow(decoX, decoY) && decoY < trueSizeY; decoY++) {
                    }

                    if (decoY > viewOriginY && decoY < viewOriginY + 384) {
                        break;
                    }
                }
                // The sprite is sunk 5 pixels into the surface, and only empty pixels are painted,
                // so existing ground is not overdrawn; the second attempt's spot is used even if
                // it fell outside the band.
                stampSprite(decoX, decoY + 5, decoSprite, true);
                decorationInfo[decorationInfoLength] = decoSprite;
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoX;
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoY + 5;
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoBounds[0];
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoBounds[1];
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoBounds[2];
                decorationInfoLength++;
                decorationInfo[decorationInfoLength] = decoBounds[3];
                decorationInfoLength++;
            }
            Game.finishLoading();
        }

        int record = 0;
        if (!randomMap) {
            record = levelResourceId;
        }

        // The terrain actor is allocated before anything else; placement tests elsewhere check
        // actors against it.
        terrainActor = allocActor(7, actors);

        if (randomMap) {
            actorRangeStart = -1;
            int playersPlaced = 0;
            for (int a = 0; a < Game.teamSizes.length; a++) {

                for (int b = 0; b < Game.teamSizes[a]; b++) {
                    int createX         = 0;
                    int createY         = 0;

                    Actor entity = allocActor(1, actors);
                    entity.intParams[6]            = playersPlaced + 255;
                    int spotFound            = 0;

                    // Retries until a spot works. A point inside terrain must have ground more
                    // than 24 pixels down the map and above water; a point in the air must drop
                    // onto ground above the water line.
                    while (spotFound == 0) {
                        // x runs 292..1051, which is 100 pixels inside each side of the playfield
                        // once the 192 border is added.
                        createX = randInt(292, 1052);
                        int testY = randInt(192, 576);
                        entity.posX = createX << 16;
                        entity.posY = testY << 16;

                        if (entity.isBlocked(createX << 16, testY << 16)) {
                            if ((createY = entity.findGround(createX, testY, true)) > 24 && createY < waterLineY) {
                                spotFound = 1;
                            }
                        } else if ((createY = entity.findGround(createX, testY, false)) < waterLineY) {
                            spotFound = 1;
                        }

                        if (spotFound != 0 && actorRangeStart != -1) {

                            // Rejects spots within 30 pixels, measured as the larger of |dx| and
                            // |dy|, of any player already placed. This relies on the players
                            // taking consecutive slots from actorRangeStart.
                            for (int c = actorRangeStart; c < actorRangeStart + playersPlaced; c++) {
                                int distance = Math.abs((actors[c].posX >> 16) - createX) > Math.abs((actors[c].posY >> 16) - createY) ? Math.abs((actors[c].posX >> 16) - createX) : Math.abs((actors[c].posY >> 16) - createY);
                                if (distance < 30) {

                                    spotFound = 0;
                                    break;
                                }
                            }
                        }

                    }
                    entity.moveTo(createX << 16, createY << 16);
                    if (actorRangeStart == -1) {
                        actorRangeStart = entity.index;
                    }
                    playersPlaced++;

                    entity.setFaction(a);

                    if (!Game.isTrainingMode()) {
                        entity.flags |= 0x10;
                    }

                    // In mission mode a mission whose column 1 equals 1 gives every player 100
                    // health and sets challenge 3; otherwise health comes from columns 1, 13 or 14
                    // by team.
                    if (Game.gameMode == 1) {
                        if (Game.missionTable[Game.missionIndex][1] == 1) {
                            entity.health = 100;
                            Game.challengeType = 3;
                        }
                        else if (entity.state[3] == 0) {
                            entity.health = Game.missionTable[Game.missionIndex][1];
                        } else if (entity.state[3] == 1) {
                            entity.health = Game.missionTable[Game.missionIndex][13];
                        } else if (entity.state[3] == 2) {
                            entity.health = Game.missionTable[Game.missionIndex][14];
                        }

                    }

                    Game.teamAliveCounts[a]++;

                }
            }

            actorRangeCount = playersPlaced;
            // Markers are placed before blockers because blocker placement keeps its distance from
            // the markers already placed.
            placeActors(3, 12);
            placeActors(3, 13);

        } else {
            // A fixed level records no random decorations: three empty spans for the AI.
            decorationInfo = new int[21];
            loadEntities(record + 1);
            // Fires every enabled type-62 trigger once, as the level starts.
            fireTriggers((short) 62, null, false);
            Game.finishLoading();
        }
        ByteReader.clearCache();
        System.gc();
        // Ambient actors are scattered across the full map width and the top 384 pixels (25165824
        // is 384 << 16).
        spawnAmbientActors(50, currentLevel, trueSizeX << 16, 25165824);
        updateTileWindow();
        resetCamera();

        if (!freePlay) {
            Game.fillInts(Game.teamHealth, 0);
            for (int ii = actorRangeStart; ii < actorRangeStart + actorRangeCount; ii++) {
                if (actors[ii].kind == 1 && !actors[ii].isBusy()) {
                    // In challenge 1 of mode 2 every player is set to 200 health before the totals
                    // are made.
                    if (Game.challengeType == 1 && Game.gameMode == 2) {
                        actors[ii].health = 200;
                    }
                    Game.teamHealth[actors[ii].state[3]] += actors[ii].health;
                }
            }
            // maxTeamHealth is the largest team total, the full length of the health bars.
            Game.maxTeamHealth = Game.teamHealth[0];
            for (int ii = 1; ii < Game.teamHealth.length; ii++) {
                if (Game.maxTeamHealth < Game.teamHealth[ii]) {
                    Game.maxTeamHealth = Game.teamHealth[ii];
                }
            }
        }

        allowCameraFollow = true;
        for (int ii = 0; ii < 36; ii++) {
            Game.teamWeapons[0][ii] = 0;
        }
        Game.defaultWeapons[0] = -1;
        Game.defaultWeapons[1] = -1;
        Game.defaultWeapons[2] = 2;
        Game.defaultWeapons[3] = -1;
        Game.defaultWeapons[4] = 2;
        Game.defaultWeapons[14] = 2;
        Game.defaultWeapons[15] = 1;
        Game.defaultWeapons[33] = -1;
        Game.defaultWeapons[34] = -1;
        Game.defaultWeapons[35] = -1;
        Game.defaultWeapons[12] = 3;
        Game.defaultWeapons[8] = 3;
        // Mode 1 gives team 0 the defaults plus bonuses, or -1 in every entry in sandbox. Modes 0
        // and 2 give each of the three teams a challenge-specific loadout or the defaults plus
        // bonuses. Entries 33..35 are forced to -1 for every team afterwards.
        if (Game.gameMode != 0 && Game.gameMode != 2) {
            if (Game.gameMode == 1) {
                if (!Game.sandboxMode) {
                    System.arraycopy(Game.defaultWeapons, 0, Game.teamWeapons[0], 0, 36);
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[0][ii] += Game.weaponBonus[ii];
                    }
                } else {
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[0][ii] = -1;
                    }
                }
                if (Game.isTrainingMode()) {
                    allowCameraFollow = false;
                }
            }
        } else {
            for (int team = 0; team < 3; team++) {
                if (Game.challengeType == 1 && Game.gameMode == 2) {
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[team][ii] = 0;
                    }
                    Game.teamWeapons[team][0] = -1;
                    Game.teamWeapons[team][1] = -1;
                    Game.teamWeapons[team][3] = -1;
                    Game.teamWeapons[team][26] = 3;
                    Game.teamWeapons[team][14] = 4;
                    Game.teamWeapons[team][20] = 3;
                    Game.teamWeapons[team][33] = -1;
                    Game.teamWeapons[team][34] = -1;
                    Game.teamWeapons[team][35] = -1;
                } else if (Game.challengeType == 4 && Game.gameMode == 2) {
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[team][ii] = 0;
                    }
                    Game.teamWeapons[team][0] = -1;
                    Game.teamWeapons[team][1] = -1;
                    Game.teamWeapons[team][3] = -1;
                    Game.teamWeapons[team][31] = 3;
                    Game.teamWeapons[team][7] = 3;
                    Game.teamWeapons[team][8] = 3;
                    Game.teamWeapons[team][9] = 3;
                    Game.teamWeapons[team][12] = 3;
                    Game.teamWeapons[team][14] = 3;
                    Game.teamWeapons[team][17] = 1;
                    Game.teamWeapons[team][21] = 3;
                    Game.teamWeapons[team][30] = 1;
                    Game.teamWeapons[team][33] = -1;
                    Game.teamWeapons[team][34] = -1;
                    Game.teamWeapons[team][35] = -1;
                } else if (Game.challengeType == 5 && Game.gameMode == 2) {
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[team][ii] = 0;
                    }
                    Game.teamWeapons[team][3] = -1;
                    Game.teamWeapons[team][15] = 1;
                    Game.teamWeapons[team][9] = -1;
                    Game.teamWeapons[team][21] = 4;
                    Game.teamWeapons[team][27] = 3;
                    Game.teamWeapons[team][32] = 2;
                    Game.teamWeapons[team][2] = 2;
                    Game.teamWeapons[team][20] = 2;
                    Game.teamWeapons[team][14] = 3;
                    Game.teamWeapons[team][8] = -1;
                    Game.teamWeapons[team][26] = 4;
                    Game.teamWeapons[team][33] = -1;
                    Game.teamWeapons[team][34] = -1;
                    Game.teamWeapons[team][35] = -1;
                } else if (Game.challengeType == 2 && Game.gameMode == 2) {
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[team][ii] = 0;
                    }
                    Game.teamWeapons[team][0] = -1;
                    Game.teamWeapons[team][2] = -1;
                    Game.teamWeapons[team][8] = -1;
                } else {
                    System.arraycopy(Game.defaultWeapons, 0, Game.teamWeapons[team], 0, 36);
                    for (int ii = 0; ii < 36; ii++) {
                        Game.teamWeapons[team][ii] += Game.weaponBonus[ii];
                    }
                }
            }
        }
        for (int team = 0; team < 3; team++) {
            Game.teamWeapons[team][33] = -1;
            Game.teamWeapons[team][34] = -1;
            Game.teamWeapons[team][35] = -1;
        }
        livingTeamCount = 0;
        for (int team = 0; team < 3; team++) {
            if (Game.teamHealth[team] != 0) {
                livingTeamCount++;
            }
        }
        colors: {
            // Mode 1 takes the opponents' colours from mission columns 10 and 12 (the third team
            // only when column 11 differs from 12). Mode 0, and mode 2 with match type 0, take a
            // different branch below.
            if (Game.gameMode != 0 && (Game.gameMode != 2 || Game.matchType != 0)) {
                if (Game.gameMode == 1) {
                    Game.teamColors[0] = Game.paletteColors[0];
                    Game.teamColorsLight[0] = Game.paletteLight[0];
                    Game.teamColorsDark[0] = Game.paletteDark[0];
                    if (Game.missionIndex != -1 && !Game.isTrainingMode()) {
                        Game.teamColors[1] = Game.paletteColors[Game.missionTable[Game.missionIndex][10] + 1];
                        Game.teamColorsLight[1] = Game.paletteLight[Game.missionTable[Game.missionIndex][10] + 1];
                        Game.teamColorsDark[1] = Game.paletteDark[Game.missionTable[Game.missionIndex][10] + 1];
                        if (Game.missionTable[Game.missionIndex][11] != Game.missionTable[Game.missionIndex][12]) {
                            Game.teamColors[2] = Game.paletteColors[Game.missionTable[Game.missionIndex][12] + 1];
                            Game.teamColorsLight[2] = Game.paletteLight[Game.missionTable[Game.missionIndex][12] + 1];
                            Game.teamColorsDark[2] = Game.paletteDark[Game.missionTable[Game.missionIndex][12] + 1];
                        }
                    }
                }
            } else {
                if (Game.gameMode != 0) {
                    Game.teamColors[1] = Game.teamColors[0];
                    Game.teamColors[2] = Game.teamColors[0];
                    // pick two further colours until all three teams differ
                    while (true) {
                        // In mode 2 with match type 0, colours are re-rolled until all three
                        // differ, and the labelled break skips the fixed assignment below.
                        if (Game.teamColors[0] != Game.teamColors[1] && Game.teamColors[1] != Game.teamColors[2] && Game.teamColors[0] != Game.teamColors[2]) {
                            break colors;
                        }
                        int firstPick = Game.randomRange(0, 4);
                        int secondPick = Game.randomRange(0, 4);
                        Game.teamColors[1] = Game.paletteColors[firstPick];
                        Game.teamColorsLight[1] = Game.paletteLight[firstPick];
                        Game.teamColorsDark[1] = Game.paletteDark[firstPick];
                        Game.teamColors[2] = Game.paletteColors[secondPick];
                        Game.teamColorsLight[2] = Game.paletteLight[secondPick];
                        Game.teamColorsDark[2] = Game.paletteDark[secondPick];
                    }
                }
                Game.teamColors[0] = Game.paletteColors[0];
                Game.teamColorsLight[0] = Game.paletteLight[0];
                Game.teamColorsDark[0] = Game.paletteDark[0];
                Game.teamColors[1] = Game.paletteColors[Game.playerPalette + 1];
                Game.teamColorsLight[1] = Game.paletteLight[Game.playerPalette + 1];
                Game.teamColorsDark[1] = Game.paletteDark[Game.playerPalette + 1];
            }
        }
        // Each active player is tinted with its team colour.
        for (int ii = 0; ii < activeActorCount; ii++) {
            if (actorActiveFlags[ii] == 1 && actors[ii].kind == 1) {
                actors[ii].setTint(Game.teamColors[actors[ii].state[3]]);
            }
        }
        int slotCounts[];
        Game.fillInts(slotCounts = new int[5], 0);
        for (int ii = 0; ii < activeActorCount; ii++) {
            int squad;
            // Each player with a tint of 0..4 gets a slot id of 255 (mode 1) or 275, plus tint × 4
            // plus its order within that tint. Example: the second player with tint 2 in mode 1
            // gets 255 + 8 + 1 = 264.
            if (actorActiveFlags[ii] == 1 && actors[ii].kind == 1 && (squad = actors[ii].tint) >= 0 && squad < 5) {
                if (Game.gameMode == 1) {
                    actors[ii].intParams[6] = 255 + (squad << 2) + slotCounts[squad];
                } else {
                    actors[ii].intParams[6] = 275 + (squad << 2) + slotCounts[squad];
                }
                slotCounts[squad]++;
            }
        }
        nextTargetSlot = actorRangeStart;
        Actor.reviveAvailable = true;
        int slot = 0;
        int player = actorRangeStart;
        // The four cycle slots are simply the four consecutive slots from actorRangeStart.
        while (slot < 4) {
            Actor.cycleSlots[slot] = player;
            slot++;
            player++;
        }
        for (int ii = 0; ii < 4; ii++) {
            slotClaimsA[ii] = 0;
            slotClaimsB[ii] = 0;
        }
    }


    /**
     * Picks and loads the level image and its backdrop (48 to 52 for levels 43 to 47), sets up the
     * bordered map, and classifies each playfield tile from the carved wallBuffer, so it must run
     * after enterLevel has carved the route.
     */
    static void setupLevel(int levelId) {
        if (levelBackdrop != -1) {
            Game.unloadImage(levelBackdrop);
        }
        // Any value other than -1 uses the level already chosen in Game.selectedLevel, not levelId
        // itself; -1 picks one of the level images from 43 upward.
        if (levelId != -1) {
            currentLevel = Game.selectedLevel;
        } else {
            currentLevel = Game.randomInt(5) + 43;
        }
        try {
            Game.loadImage(currentLevel);
            int backdrop;
            switch (currentLevel) {
                case 43:
                    backdrop = 48;
                    break;
                case 44:
                    backdrop = 49;
                    break;
                case 45:
                    backdrop = 50;
                    break;
                case 46:
                    backdrop = 51;
                    break;
                case 47:
                    backdrop = 52;
                    break;
                default:
                    backdrop = 43;
                    break;
            }
            levelBackdrop = backdrop;
            Game.loadImage(backdrop);
        } catch (Exception e) {
        }
        // Map layout, worked: a 192-pixel margin (3 tiles) on left, right and top, and 64 pixels
        // below. That gives mapPadTiles = 6, mapCols = 21, mapRows = 10, trueSizeX = 1344,
        // trueSizeY = 640 and waterLineY = 576. The playfield proper remains 960 × 384 (15 × 6
        // tiles) inside that border.
        viewOriginX = 192;
        // Moving the origin here means route coordinates carved at origin 0 now sit 192 pixels
        // into the map, which is why spawnPathActors adds 192 to each node.
        viewOriginY = 192;
        viewPadY = 64;
        mapPadTiles = 2 * viewOriginX / 64;
        mapCols = 15 + mapPadTiles;
        mapRows = 6 + (viewOriginY + viewPadY) / 64;
        trueSizeX = 960 + 2 * viewOriginX;
        waterLineY = (trueSizeY = 384 + viewOriginY + viewPadY) - 64;
        if (tileFlags == null) {
            tileFlags = new byte[mapCols * mapCols];
        }
        mapTileCount = mapCols * mapRows;
        // Every tile starts as empty, so the border tiles, which the loop never visits, stay
        // empty.
        Game.fillBytes(tileFlags, (byte) 32);
        // classify each tile: 8 full, 32 empty, 16 mixed
        for (int ii = 0; ii < 90; ii++) {
            int col = ii % 15;
            int row = ii / 15;
            int sum = 0;
            for (int py = 0; py < 64; py++) {
                // wallBuffer is indexed directly with the 960-pixel stride, bypassing getPixelAt
                // and the origin.
                int offset = (col << 6) + (py + (row << 6)) * 960;
                for (int px = 0; px < 64; px++) {
                    sum += wallBuffer[offset + px];
                }
            }
            int flag;
            if (sum == 4096) {
                flag = 8;
            } else if (sum == 0) {
                flag = 32;
            } else {
                flag = 16;
            }
            int tile = ii + mapPadTiles / 2 + ii / 15 * mapPadTiles + viewOriginY / 64 * mapCols;
            tileFlags[tile] = (byte) flag;
        }
    }

    /**
     * Puts the camera at the map corner with the pan point at screen centre, and restores the
     * default glide settings.
     */
    public static void resetCamera() {
        cameraMaxSpeed = 30;
        cameraSpeed = 8;
        cameraStepCap = 0;
        cameraAtTarget = false;
        cameraCenterX = Game.screenWidth / 2;
        cameraCenterY = Game.screenHeight / 2;
        cameraWorldX = 0;
        cameraWorldY = 0;
    }

    /**
     * Starts a glide (mode 1) toward a top-left view position. Negative targets are clamped to 0
     * here; the far edges are clamped when the glide reaches them.
     */
    public static void setCameraTarget(int x, int y) {
        targetX = x < 0 ? 0 : x;
        targetY = y < 0 ? 0 : y;
        cameraTargetOffsetX = cameraCenterX - cameraWorldX;
        cameraTargetOffsetY = cameraCenterY - cameraWorldY;
        cameraSpeed = 8;
        setCameraMode(1);
    }

    /**
     * Starts a screen shake. Weapons 10, 23 and 25 get a one-frame, mostly horizontal shake; every
     * other weapon shakes for 10 frames with up to 11 pixels across and 6 down.
     */
    public static void startShake(int weapon) {
        shakeCounter = 0;
        shakeActive = true;
        switch (weapon) {
            case 10:
            case 23:
            case 25:
                shakeLimit = 1;
                shakeMagX = 10;
                shakeMagY = 1;
                return;
            default:
                shakeLimit = 10;
                shakeMagX = 10;
                shakeMagY = 5;
                return;
        }
    }

    /**
     * Follows the actor whose handle is key; the glide speed starts over at 8.
     */
    public static void followActor(int key) {
        followSlot = key;
        cameraSpeed = 8;
        setCameraMode(3);
    }

    /**
     * Switching modes runs the old mode's exit action. Leaving mode 2 re-centres the pan point on
     * the view, so that the next mode starts from what is on screen. Setting the current mode
     * again does nothing.
     */
    static void setCameraMode(int mode) {
        if (cameraMode == mode) {
            return;
        }
        switch (cameraMode) {
            case 0:
                Actor.cursorShown = false;
                break;
            case 2:
                cameraCenterX = cameraWorldX + Game.screenWidth / 2;
                cameraCenterY = cameraWorldY + Game.screenHeight / 2;
                break;
            case 3:
                followSlot = -1;
                break;
            case 4:
                followActive = false;
                break;
            default:
                break;
        }
        cameraMode = mode;
    }

    /**
     * Advances the view for the current mode, then applies the fade and shake for this frame.
     */
    static void updateCamera() {
        switch (cameraMode) {
            case 0:
                // Mode 0 scrolls only when the pan point gets within 80 pixels of a screen edge,
                // then clamps to the map. Example: a 240-pixel screen at x 0 with the pan point at
                // 300 moves to x = 300 + 80 - 240 = 140.
                if (cameraWorldX > cameraCenterX - 80 && (cameraWorldX = cameraCenterX - 80) < 0) {
                    cameraWorldX = 0;
                }
                if (cameraWorldX < cameraCenterX + 80 - Game.screenWidth && (cameraWorldX = cameraCenterX + 80 - Game.screenWidth) > trueSizeX - Game.screenWidth) {
                    cameraWorldX = trueSizeX - Game.screenWidth;
                }
                if (cameraWorldY > cameraCenterY - 80 && (cameraWorldY = cameraCenterY - 80) < 0) {
                    cameraWorldY = 0;
                }
                if (cameraWorldY + Game.screenHeight < cameraCenterY + 80 && (cameraWorldY = cameraCenterY + 80 - Game.screenHeight) > trueSizeY - Game.screenHeight) {
                    cameraWorldY = trueSizeY - Game.screenHeight;
                }
                break;
            case 1:
            {
                int reached = 0;
                // Speed grows by 4 per frame from 8 (12, 16, … up to 30 with the default cap).
                if ((cameraSpeed += 4) > cameraMaxSpeed) {
                    cameraSpeed = cameraMaxSpeed;
                }
                // The glide ends when the camera was already on target or a map edge stopped it.
                // The step that lands exactly on target still returns true, so the switch to mode
                // 2 comes one frame later.
                if (moveCameraTowardTarget()) {
                    if (cameraWorldX < 0) {
                        cameraWorldX = 0;
                        reached = 1;
                    }
                    if (cameraWorldX > trueSizeX - Game.screenWidth) {
                        cameraWorldX = trueSizeX - Game.screenWidth;
                        reached = 1;
                    }
                    if (cameraWorldY < 0) {
                        cameraWorldY = 0;
                        reached = 1;
                    }
                    if (cameraWorldY > trueSizeY - Game.screenHeight) {
                        cameraWorldY = trueSizeY - Game.screenHeight;
                        reached = 1;
                    }
                } else {
                    if (cameraWorldX < 0) {
                        cameraWorldX = 0;
                    }
                    if (cameraWorldX > trueSizeX - Game.screenWidth) {
                        cameraWorldX = trueSizeX - Game.screenWidth;
                    }
                    if (cameraWorldY < 0) {
                        cameraWorldY = 0;
                    }
                    if (cameraWorldY > trueSizeY - Game.screenHeight) {
                        cameraWorldY = trueSizeY - Game.screenHeight;
                    }
                    reached = 1;
                }
                cameraCenterX = cameraWorldX + cameraTargetOffsetX;
                cameraCenterY = cameraWorldY + cameraTargetOffsetY;
                if (reached != 0) {
                    setCameraMode(2);
                }
                break;
            }
            case 2:
                cameraWorldX = cameraCenterX - (Game.screenWidth >> 1);
                cameraWorldY = cameraCenterY - (Game.screenHeight >> 1);
                if (cameraWorldX < 0) {
                    cameraWorldX = 0;
                }
                if (cameraWorldX > trueSizeX - Game.screenWidth) {
                    cameraWorldX = trueSizeX - Game.screenWidth;
                }
                if (cameraWorldY < 0) {
                    cameraWorldY = 0;
                }
                if (cameraWorldY > trueSizeY - Game.screenHeight) {
                    cameraWorldY = trueSizeY - Game.screenHeight;
                }
                break;
            case 3:
            {
                Actor target;
                // The follow is dropped silently while the handle's slot is inactive; the view
                // then stays put.
                if ((target = actorByHandle(followSlot)) != null) {
                    if ((cameraSpeed += 4) > cameraMaxSpeed) {
                        cameraSpeed = cameraMaxSpeed;
                    }
                    int lift = 0;
                    // In training with a dialog open during battle state 7, the view is lifted 40
                    // pixels so the actor sits below the dialog.
                    if (Game.getBattleState() == 7 && Game.activeDialog != null && Game.isTrainingMode()) {
                        lift = 40;
                    }
                    if (target.kind == 1 && target == Game.currentUnit && !Game.retreatPhase && Actor.leadsCamera(target.state[15])) {
                        // While aiming, the view leads CAMERA_LEAD pixels in the facing direction
                        // (state[5] is used as ±1).
                        targetX = (target.posX >> 16) - (Game.screenWidth >> 1) + target.state[5] * CAMERA_LEAD;
                    } else {
                        targetX = (target.posX >> 16) - (Game.screenWidth >> 1);
                    }
                    targetY = (target.posY >> 16) - (Game.screenHeight >> 1) - lift;
                    // The pan point's screen offset is re-captured each frame so it keeps its
                    // place on screen as the view follows.
                    cameraTargetOffsetX = cameraCenterX - cameraWorldX;
                    cameraTargetOffsetY = cameraCenterY - cameraWorldY;
                    if (targetX < 0) {
                        targetX = 0;
                    }
                    if (targetX > trueSizeX - Game.screenWidth) {
                        targetX = trueSizeX - Game.screenWidth;
                    }
                    if (targetY < 0) {
                        targetY = 0;
                    }
                    if (targetY > trueSizeY - Game.screenHeight) {
                        targetY = trueSizeY - Game.screenHeight;
                    }
                    moveCameraTowardTarget();
                    cameraCenterX = cameraWorldX + cameraTargetOffsetX;
                    cameraCenterY = cameraWorldY + cameraTargetOffsetY;
                }
                break;
            }
            default:
                break;
        }
        if (fadeAlpha < 255) {
            if ((fadeAlpha += fadeStep) > 255) {
                fadeAlpha = 255;
            }
            if (fadeAlpha == 255) {
                fadeStep = 40;
            }
        }
        // Offsets alternate in sign from frame to frame and are added to the view after clamping.
        // The frame that ends the shake still applies one more offset, so a limit of 1 displaces
        // the view on two frames.
        if (shakeActive) {
            if (shakeCounter >= shakeLimit) {
                shakeActive = false;
                shakeCounter = 0;
                shakeLimit = 0;
            }
            int offsetX = (Game.randomInt(shakeMagX) + 2) * (shakeCounter % 2 == 1 ? 1 : -1);
            int offsetY = (Game.randomInt(shakeMagY) + 2) * (shakeCounter % 2 == 1 ? 1 : -1);
            cameraWorldX += offsetX;
            cameraWorldY += offsetY;
            shakeCounter++;
        }
    }

    /**
     * Moves the view one step toward targetX, targetY, with distance measured as |dx| + |dy|. It
     * returns false only when the view is already on target; it returns true after any move,
     * including the step that snaps onto the target when the remaining distance is no more than
     * cameraSpeed.
     */
    private static boolean moveCameraTowardTarget() {
        int dx = targetX - cameraWorldX;
        int dy = targetY - cameraWorldY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        cameraAtTarget = false;
        if (distance <= 0) {
            cameraWorldX = targetX;
            cameraWorldY = targetY;
            cameraAtTarget = true;
            return false;
        }
        if (distance <= cameraSpeed) {
            cameraWorldX = targetX;
            cameraWorldY = targetY;
            cameraAtTarget = false;
            return true;
        }
        int major = absX > absY ? absX : absY;
        // Steps are in 1/64 pixels, with the major axis moving exactly cameraSpeed pixels.
        // Example: dx = 100, dy = 50 at speed 8 gives 512 and 256, which is 8 and 4 pixels.
        int stepX = (dx * cameraSpeed << 6) / major;
        int stepY = (dy * cameraSpeed << 6) / major;
        int total;
        // cameraStepCap, when non-zero, caps the combined step in the same 1/64 units, keeping the
        // direction.
        if (cameraStepCap != 0 && (total = Math.abs(stepX) + Math.abs(stepY)) > cameraStepCap) {
            // Example: a cap of 384 against a total of 768 halves both steps, to 256 and 128.
            stepX = stepX * cameraStepCap / total;
            stepY = stepY * cameraStepCap / total;
        }
        // The position is kept in whole pixels, so sub-pixel remainders are dropped each frame;
        // the major axis still moves at least one pixel because its step is a whole number of
        // pixels.
        cameraWorldX = (cameraWorldX << 6) + stepX >> 6;
        cameraWorldY = (cameraWorldY << 6) + stepY >> 6;
        return true;
    }

    // keeps a ring of pre-rendered tile columns around the camera
    private static void updateTileWindow() {
        // Keeps tileWindow holding the tilesWide columns starting at the camera's tile column,
        // clamped so the window never runs past the right edge. The column at map column c lives
        // in ring slot (c - windowOriginX + windowRing) % tilesWide. Only one new edge column is
        // rebuilt per call, so the camera may move at most one column between calls.
        int column;
        if ((column = cameraWorldX / 64) > mapCols - tilesWide) {
            column = mapCols - tilesWide;
        }
        // The first call after a reset builds every column, with ring slot i holding column
        // windowOriginX + i.
        if (tileWindow == null) {
            tileWindow = new int[tilesHigh][tilesWide][4096];
            for (int row = 0; row < tilesHigh; row++) {
                for (int col = 0; col < tilesWide; col++) {
                    System.arraycopy(buildTilePixels(column + row * mapCols + col), 0, tileWindow[row][col], 0, 4096);
                }
            }
            windowOriginX = column;
            windowRing = 0;
        }
        if (column == windowOriginX) {
            return;
        }
        // Moving left: the ring start steps back one slot and the new leftmost column overwrites
        // that slot, which held the old rightmost column.
        if (column < windowOriginX) {
            if (--windowRing < 0) {
                windowRing = tilesWide - 1;
            }
            for (int row = 0; row < tilesHigh; row++) {
                System.arraycopy(buildTilePixels(column + row * mapCols), 0, tileWindow[row][windowRing], 0, 4096);
            }
        } else {
            // Moving right: the new rightmost column overwrites the old leftmost column's slot,
            // and the ring start moves past it. Example with 6 columns, origin 2 and ring 0:
            // moving to column 3 writes column 8 into slot 0 and sets the ring to 1, so column 8
            // maps to (8 - 3 + 1) % 6 = 0.
            if (windowRing >= tilesWide) {
                windowRing = 0;
            }
            windowRing++;
            for (int row = 0; row < tilesHigh; row++) {
                System.arraycopy(buildTilePixels(column + tilesWide + row * mapCols - 1), 0, tileWindow[row][windowRing - 1], 0, 4096);
            }
        }
        windowOriginX = column;
    }

    /**
     * Rebuilds one tile after its wall pixels change. A full tile is demoted to mixed, because
     * renderWorld draws full tiles straight from the texture frame and would not show the edit.
     * The window copy is refreshed only when the tile's column is currently held.
     */
    private static void refreshTile(int tile) {
        if (tile >= 0 && tile <= mapTileCount) {
            if (tileFlags[tile] == 8) {
                tileFlags[tile] = 16;
            }
            int col;
            if (tileWindow != null && (col = tile % mapCols) >= windowOriginX && col < windowOriginX + tilesWide) {
                System.arraycopy(buildTilePixels(tile), 0, tileWindow[tile / mapCols][(tile % mapCols - windowOriginX + windowRing) % tilesWide], 0, 4096);
            }
        }
    }

    /**
     * Produces the ARGB pixels of one map tile in the shared tileScratch buffer; callers copy it
     * out at once because the next call overwrites it. Border and empty tiles come back fully
     * transparent.
     */
    private static int[] buildTilePixels(int tile) {
        Game.fillInts(tileScratch, 0);
        int col = tile % mapCols;
        int row = tile / mapCols;
        if (col >= mapPadTiles / 2 && col < 15 + mapPadTiles / 2) {
            if (row >= viewOriginY / 64 && row < 6 + viewOriginY / 64) {
                int slot = (row - viewOriginY / 64) * 15 + (col - mapPadTiles / 2);
                if (tileFlags[tile] == 32) {
                    return tileScratch;
                }
                int filled = 0;
                int baseX = tile % mapCols << 6;
                int baseY = tile / mapCols << 6;
                for (int px = 0; px < 64; px++) {
                    for (int py = 0; py < 64; py++) {
                        int state = getPixelAt(baseX + px, baseY + py);
                        int index = px + (py << 6);
                        // States 0 to 3 (empty and outline pixels) are transparent; 4 (stamped)
                        // and 255 (textured wall) are opaque, taking their colour from the tile
                        // cache.
                        if (state < 4) {
                            tileScratch[index] = 0;
                        } else {
                            tileScratch[index] = 0xff000000 | Game.fromRgb565(tileCache[slot][index]) & 0xffffff;
                            filled++;
                        }
                    }
                }
                // A mixed tile that turns out to have nothing left is marked empty, so renderWorld
                // skips it.
                if (filled == 0) {
                    tileFlags[tile] = 32;
                }
                return tileScratch;
            }
            return tileScratch;
        }
        return tileScratch;
    }

    /**
     * Gives 0..3 from column parity plus twice row parity. Example: tile 67 on a 21-column map
     * (column 4, row 3) gives 0 + 2 = 2.
     */
    private static int tileParity(int tile) {
        return tile % mapCols % 2 + (tile / mapCols % 2 << 1);
    }

    // cubic B-spline point at parameter t (16.16) over four path nodes
    private static int[] curvePoint(final int t, final int nodeIndex) {

        // The four weights are the uniform cubic basis times 6 in 16.16, so they always sum to 6 ×
        // 65536; the total is divided by 6. Example: at t = 0 the weights are 1, 4, 1, 0, giving
        // (P0 + 4·P1 + P2) / 6.
        final int[] weights = new int[4];
        // Both powers are taken through long so that t² (up to 2^32) does not overflow before
        // the shift back to 16.16.
        final int tSquared = (int) ((long) t * t >> 16);
        final int tCubed = (int) ((long) t * tSquared >> 16);

        weights[0] = -tCubed + tSquared * 3 - t * 3 + 65536;
        weights[1] = tCubed * 3 - tSquared * 6 + 262144;
        weights[2] = tCubed * -3 + tSquared * 3 + t * 3 + 65536;
        weights[3] = tCubed;

        final int[] dest = new int[2];
        for (int i = 0; i < 2; i++) {
            dest[i] = ((int) ((long) weights[0] * pathNodes[nodeIndex][i] >> 16) + (int) ((long) weights[1] * pathNodes[nodeIndex + 1][i] >> 16)
                    + (int) ((long) weights[2] * pathNodes[nodeIndex + 2][i] >> 16) + (int) ((long) weights[3] * pathNodes[nodeIndex + 3][i] >> 16)) / 6;
        }

        return dest;
    }

    /**
     * Spawns one actor per path node at the node position plus 192 pixels in both axes (12582912
     * in 16.16), then links them. The first spawned slot becomes firstPathActor.
     */
    static void spawnPathActors() {
        // 12582912 is 192 << 16, the playfield origin set by setupLevel.
        int offsetX = 12582912;
        int offsetY = 12582912;
        pathActorCount = pathNodeCount;

        for (int a = 0; a < pathNodeCount; a++) {
            final Actor actor = allocActor(200, actors);

            actor.resetVelocity();

            if (a == 0) {
                firstPathActor = actor.index;
            }

            // Path actors get their own fresh parameter arrays, 20 shorts, 20 ints and 10 bytes,
            // in place of the ones set up by allocActor.
            actor.shortParams = new short[20];
            actor.intParams = new int[20];
            actor.state = new byte[10];

            actor.posX = pathNodes[a][0] + offsetX;
            actor.posY = pathNodes[a][1] + offsetY;
        }

        Actor.linkPathNodes();
    }


    // rasterises the spline and toggles the crossed pixels, marking the path outline
    private static void carvePath() {

        // Toggles exactly one pixel for each pixel column that a spline piece crosses. A scan down
        // any column then meets one toggle per crossing, and markEdges' running XOR fills between
        // them.
        int prevX = 0, prevY = 0;
        boolean first = true;

        // Each span reads four nodes from node, so node must stop four short of pathNodeCount. The
        // repeated start and end nodes added by buildRoute make the spline reach the true route
        // ends.
        for (int node = 0; node < pathNodeCount - 4; node++) {

            // t advances by about 0.2 in 16.16: samples at 0, 13107, … 65535, six per span, the
            // last of which nearly meets the next span's first point.
            for (int t = 0; t < 65536; t += 13107) {

                int point[];
                if (first) {
                    first = false;
                    point = curvePoint(t, node);
                } else {
                    point = curvePoint(t, node);

                    // Points are narrowed from 16.16 to 8.8 (>> 8); a column is counted when the
                    // segment passes its centre, at +128.
                    int x0 = prevX >> 8;
                    int x1 = point[0] >> 8;
                    int y1 = point[1] >> 8;
                    int y0 = prevY >> 8;
                    if (x0 > x1) {
                        int swap = x0;
                        x0 = x1;
                        x1 = swap;
                        swap = y0;
                        y0 = y1;
                        y1 = swap;
                    }
                    int colStart = x0 + 128 - 1 >> 8;
                    int colEnd = x1 + 128 - 1 >> 8;
                    if (colStart != colEnd) {
                        int fy0 = y0 << 8;
                        int fy1 = y1 << 8;
                        int slope = (fy1 - fy0) / (x1 - x0);
                        int startY = fy0 + slope * ((colStart << 8) + 128 - x0);
                        int endY = fy1 + slope * ((colEnd << 8) + 128 - x1);
                        int y = startY + 32768;
                        int count = colEnd - colStart;
                        int step = (endY - y) / count;
                        while (count-- > 0) {
                            int row = y >> 16;
                            int col = colStart++;
                            // A crossing above the top is still recorded in row 0 so the column's
                            // toggle count stays correct.
                            if (row < 0) {
                                row = 0;
                            }
                            setPixelAt(col, row, (byte) (getPixelAt(col, row) ^ 1));
                            y += step;
                        }
                    }
                }

                prevX = point[0];
                prevY = point[1];

            }
        }

    }


    /**
     * Turns the toggled outline in one 64-pixel column band of wallBuffer into a filled, shaded
     * wall. inside holds the running XOR of outline pixels down each column, so it is non-zero
     * while inside a wall. On the first inside pixel after an edge (wasInside != inside), a
     * 15-pixel countdown starts. The countdown shades the next pixels 2, 3, 4…, then 5, 6, 7 as
     * it runs out, and deeper pixels are written as -1 (read back as 255). buildTileLayer maps
     * 2..7 to the level's shade colours and leaves 255 with the texture colour.
     */
    static void markEdges(final int xTile) {
        // The countdown lives outside the column loop, so it is not restarted between columns.
        byte shadeCountdown = 0;

        for (int x = xTile << 6; x < xTile + 1 << 6; x++) {

            byte inside = 0;
            byte wasInside = 0;
            for (int y = 0; y < playfieldHeight; y++) {
                if ((inside ^= getPixelAt(x, y)) == 0 && wasInside == 1) {
                    for (int i = 0; 0 - i * playfieldWidth > 0 && i < 15; i++) {
                        wallBuffer[0 - i * playfieldWidth] = 2;
                    }
                }

                if (inside != 0) {

                    int shade;

                    if (wasInside != inside) {
                        shade = 2;
                        shadeCountdown = 15;
                    } else {
                        shade = -1;
                    }

                    // With the countdown at 15 on the first inside pixel, one pixel gets shade 2,
                    // one gets 3, seven get 4, three get 5, one gets 6 and two get 7; the 15
                    // shaded pixels then give way to -1.
                    if (shadeCountdown > 0) {

                        if (shadeCountdown > 14) {
                            shade = 2;
                        } else if (shadeCountdown > 13) {
                            shade = 3;
                        } else if (shadeCountdown > 6) {
                            shade = 4;
                        } else if (shadeCountdown > 3) {
                            shade = 5;
                        } else if (shadeCountdown > 2) {
                            shade = 6;
                        } else {
                            shade = 7;
                        }

                        shadeCountdown--;
                    }

                    setPixelAt(x, y, (byte) shade);

                }
                wasInside = inside;
            }
        }

    }


    /**
     * Linear congruential step; int overflow wraps, as Java defines. Each call advances the shared
     * randomSeed, so the map from a given seed depends on the number and order of calls.
     */
    static int rand() {
        return randomSeed = randomSeed * 1664525 + 1013904223;
    }


    /**
     * The result lies from lower up to but not including upper; upper must be greater than lower.
     */
    static int randInt(final int lower, final int upper){
        return lower + Math.abs(rand()) % (upper - lower);
    }


    /**
     * Builds the random route's node list and carves it. The start point is repeated three times
     * and the end point four times, so that the spline reaches both ends. In between, each leg of
     * the control polygon is split by subdivideRoute, which appends nodes in order from start to
     * end.
     */
    private static void buildRoute(final int kind, final int minLength) {
        pathNodeCount = 0;
        // The legs are tested against the previous map otherwise, and the seed's map changes.
        Game.fillBytes(wallBuffer, (byte) 0);

        for (int ii = 0; ii < 3; ii++) {
            pathNodes[pathNodeCount][0] = pathPoints[0][0];
            pathNodes[pathNodeCount][1] = pathPoints[0][1];
            pathNodeCount++;
        }

        int prev = 0;
        for (int i = 1; i < pathPointCount; i++) {
            // The straight control polygon is drawn with mark 1 only so that subdivideRoute's
            // probes can see the rest of the route and avoid crossing it; the buffer is wiped
            // again before carving.
            drawSegment(pathPoints[prev][0], pathPoints[prev][1], pathPoints[i][0], pathPoints[i][1], true, 1);
            prev = i;
        }

        prev = 0;
        for (int i = 1; i < pathPointCount; i++) {
            subdivideRoute(pathPoints[prev][0], pathPoints[prev][1], pathPoints[i][0], pathPoints[i][1], minLength, rand(), kind);
            prev = i;
        }
        for (int ii = 0; ii < 4; ii++) {
            pathNodes[pathNodeCount][0] = pathPoints[pathPointCount - 1][0];
            pathNodes[pathNodeCount][1] = pathPoints[pathPointCount - 1][1];
            pathNodeCount++;
        }
        Game.fillBytes(wallBuffer, (byte) 0);
        carvePath();
    }


    // draws a line into the map, or counts the solid pixels it crosses when draw is false
    static int drawSegment(final int x0, final int y0, final int x1, final int y1, final boolean draw, final int mark) {
        // Walks a straight line one pixel per step along its longer axis, between 16.16 points
        // (narrowed to 8.8). With draw it writes mark at each step and returns 0. Otherwise it
        // counts solid pixels met, also checking the next row or column when the line steps across
        // one. The last and first places where the count rose go into hitX/hitY and
        // firstHitX/firstHitY.
        int col0 = x0 >> 8;
        int col1 = x1 >> 8;
        int row0 = y0 >> 8;
        int row1 = y1 >> 8;
        int result;
        if (Math.abs(col1 - col0) >= Math.abs(row1 - row0)) {
            int hits = 0;
            // Pixels are sampled where the line passes their centres. Example: x from 10 << 16 to
            // 20 << 16 gives first = 10 and last = 20, so columns 10..19 are visited; if both ends
            // round to the same column nothing is drawn and 0 is returned.
            int first = col0 + 128 - 1 >> 8;
            int last = col1 + 128 - 1 >> 8;
            if (first == last) {
                result = 0;
            } else {
                int startRow = row0 << 8;
                int endRow = row1 << 8;
                int slope = (endRow - startRow) / (col1 - col0);
                int startY = startRow + slope * ((first << 8) + 128 - col0);
                int endY = endRow + slope * ((last << 8) + 128 - col1);
                int span = last - first;
                int rise = endY - startY;
                int count = Math.abs(span);
                int dir = span < 0 ? -1 : 1;
                int yy = startY + 32768;
                int step = rise / count;
                if (draw) {
                    while (count-- > 0) {
                        setPixelAt(first, yy >> 16, (byte) mark);
                        first += dir;
                        yy += step;
                    }
                    result = 0;
                } else {
                    int solid = 0;
                    while (count-- > 0) {
                        int before = solid;
                        int row = yy >> 16;
                        solid += getPixelAt(first, row) == 0 ? 0 : 1;
                        if ((yy += step) >> 16 != row) {
                            solid += getPixelAt(first, yy >> 16) == 0 ? 0 : 1;
                        }
                        if (solid != before) {
                            hits++;
                            hitX = first << 16;
                            hitY = yy;
                            if (hits == 1) {
                                firstHitX = hitX;
                                firstHitY = hitY;
                            }
                        }
                        first += dir;
                    }
                    result = solid;
                }
            }
        } else {
            int hits = 0;
            int first = row0 + 128 - 1 >> 8;
            int last = row1 + 128 - 1 >> 8;
            if (first == last) {
                result = 0;
            } else {
                int startCol = col0 << 8;
                int endCol = col1 << 8;
                int slope = (endCol - startCol) / (row1 - row0);
                int startX = startCol + slope * ((first << 8) + 128 - row0);
                int rise = endCol + slope * ((last << 8) + 128 - row1) - startX;
                int span = last - first;
                int count = Math.abs(span);
                int dir = span < 0 ? -1 : 1;
                int xx = startX + 32768;
                int step = rise / count;
                if (draw) {
                    while (count-- > 0) {
                        setPixelAt(xx >> 16, first, (byte) mark);
                        first += dir;
                        xx += step;
                    }
                    result = 0;
                } else {
                    int solid = 0;
                    while (count-- > 0) {
                        int before = solid;
                        int col = xx >> 16;
                        solid += getPixelAt(col, first) == 0 ? 0 : 1;
                        if ((xx += step) >> 16 != col) {
                            solid += getPixelAt(xx >> 16, first) == 0 ? 0 : 1;
                        }
                        if (solid != before) {
                            hits++;
                            hitX = xx;
                            hitY = first << 16;
                            if (hits == 1) {
                                firstHitX = hitX;
                                firstHitY = hitY;
                            }
                        }
                        first += dir;
                    }
                    result = solid;
                }
            }
        }

        return result;
    }


    // splits a segment at a displaced midpoint until the pieces are shorter than minLength
    private static void subdivideRoute(int x0, int y0, int x1, int y1, int minLength, int seed, int kind) {
        // Splits the segment at a midpoint pushed sideways by a seeded amount until a piece is
        // shorter than minLength pixels. Each short piece appends its start point to pathNodes,
        // left to right. The left half recurses; the right half is handled by this loop.
        while (true) {
            Game.vector[0] = x1 - x0;
            Game.vector[1] = y1 - y0;
            int length;
            if ((length = Game.vectorLength(Game.vector)) >> 16 < minLength) {
                break;
            }
            // The segment being replaced is erased first, so the probes below do not count it as a
            // crossing.
            drawSegment(x0, y0, x1, y1, true, 0);
            int midX = x0 + x1 >> 1;
            int midY = y0 + y1 >> 1;
            // Only midpoints at least 16 pixels inside the playfield are bent.
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < playfieldWidth - 16 && midY >> 16 < playfieldHeight - 16) {
                int ratio = Game.fixedDiv(length / playfieldWidth, 65536);
                // The bend is length times a factor between wobbleA and wobbleB, chosen by a ratio
                // from the length over the playfield width. offset scales it by the seed's low 16
                // bits minus 32768, so it can go either way by up to half the bend.
                int bend = (int) ((long) (wobbleA + (int) ((long) (wobbleB - wobbleA) * ratio >> 16)) * length >> 16);
                int dx = Game.vector[0];
                int dy = Game.vector[1];
                int offset = (int) ((long) ((seed & 0xffff) - 32768) * bend >> 16);
                // The push is along the perpendicular (-dy, dx), stretched by curveScaleA in x and
                // curveScaleB in y.
                midX -= (int) ((long) (int) ((long) dy * offset >> 16) * curveScaleA >> 16);
                midY += (int) ((long) (int) ((long) dx * offset >> 16) * curveScaleB >> 16);
                // A bent midpoint too close to the border, or whose two halves would cross marked
                // pixels, falls back to the plain midpoint.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= playfieldWidth - 16 || midY >> 16 >= playfieldHeight - 16
                        || drawSegment(x0, y0, midX, midY, false, 0) != 0 || drawSegment(midX, midY, x1, y1, false, 0) != 0) {
                    midX = x0 + x1 >> 1;
                    midY = y0 + y1 >> 1;
                }
            }
            drawSegment(x0, y0, midX, midY, true, 1);
            drawSegment(midX, midY, x1, y1, true, 1);
            // The left half and the rest of this segment get differently derived seeds, so they
            // bend independently.
            subdivideRoute(x0, y0, midX, midY, minLength, (int) (seed * 1664525 + 1013904223L), kind);
            seed = (int) (seed * 1164525 + 1013904223L + 2000000000L);
            y0 = midY;
            x0 = midX;
        }
        pathNodes[pathNodeCount][0] = x0;
        // For route kind 1, nodes near the top are pushed down: those above ROUTE_TOP_ROW by
        // ROUTE_DROP_DEPTH, and those between it and ROUTE_DROP_DEPTH by ROUTE_DROP_OFFSET.
        if (kind == 1) {
            if (y0 >> 16 < ROUTE_TOP_ROW) {
                pathNodes[pathNodeCount][1] = y0 + (ROUTE_DROP_DEPTH << 16);
            } else if (y0 >> 16 < ROUTE_DROP_DEPTH && y0 >> 16 >= ROUTE_TOP_ROW) {
                pathNodes[pathNodeCount][1] = y0 + (ROUTE_DROP_OFFSET << 16);
            } else {
                pathNodes[pathNodeCount][1] = y0;
            }
        } else {
            pathNodes[pathNodeCount][1] = y0;
        }
        pathNodeCount++;
    }


    /**
     * Clears a filled disc of the given radius around (x, y) from the map and from the minimap,
     * then rebuilds the touched tiles. Every player is flagged 0x400 afterwards. Nothing changes
     * while terrainLocked is set.
     */
    static void digCrater(int x, int y, int radius) {
        if (terrainLocked) {
            return;
        }
        // The mask is a (2r + 1)-wide square at stride 2r + 1, and 4(r + 1)² bytes cover it.
        byte[] mask = new byte[4 * (radius + 1) * (radius + 1)];
        int center = radius;
        int decision = 1 - radius;
        int ddx = 1;
        int ddy = radius * -2;
        int cx = 0;
        int cy = radius;
        int stride = (radius << 1) + 1;
        // The loop starts at cx = 1 and never writes the centre row, so the four compass points
        // and the full centre row are set here.
        mask[center + (cy + radius) * stride] = 1;
        mask[center + 0] = 1;
        mask[center + radius + cy * stride] = 1;
        mask[0 + cy * stride] = 1;
        int rowOffset = cy * stride;
        for (int i = 0; i <= center + radius; i++) {
            mask[i + rowOffset] = 1;
        }
        // midpoint circle, filling spans between the octant points
        while (cx < cy) {
            // Midpoint circle: each step fills the four rows at centre ± cy and centre ± cx out to
            // the current octant point, which fills the whole disc.
            if (decision >= 0) {
                cy--;
                ddy += 2;
                decision += ddy;
            }
            cx++;
            ddx += 2;
            decision += ddx;
            int row = (center + cy) * stride;
            for (int i = radius - cx; i <= radius + cx; i++) {
                mask[i + row] = 1;
            }
            row = (center - cy) * stride;
            for (int i = radius - cx; i <= radius + cx; i++) {
                mask[i + row] = 1;
            }
            row = (center + cx) * stride;
            for (int i = radius - cy; i <= radius + cy; i++) {
                mask[i + row] = 1;
            }
            row = (center - cx) * stride;
            for (int i = radius - cy; i <= radius + cy; i++) {
                mask[i + row] = 1;
            }
        }
        int size = radius << 1;
        int top = y - radius;
        int left = x - radius;
        for (int mx = 0; mx < size; mx++) {
            for (int my = 0; my < size; my++) {
                if (mask[mx + my * stride] != 0) {
                    setPixelAt(left + mx, top + my, (byte) 0);
                    // Each cleared pixel is also cleared on the 170-pixel-wide minimap, scaled by
                    // the playfield size. Example with a 192 origin: x = 672 maps to (480 × 170) /
                    // 960 = 85.
                    int mapX = (left + mx - viewOriginX) * 170 / (trueSizeX - 2 * viewOriginX);
                    int mapY = Game.minimapTop + (top + my - viewOriginY) * (64 - Game.minimapTop) / (trueSizeY - viewOriginY - viewPadY);
                    if (mapX >= 0 && mapX < 170 && mapY >= 0 + Game.minimapTop && mapY < 64) {
                        Game.minimapPixels[mapY * 170 + mapX] = 0;
                    }
                }
            }
        }
        // Tiles are walked in 64-pixel steps from the tile holding the crater's corner, and each
        // one touched is rebuilt; tiles outside the map and rows below the playfield are skipped.
        int startX = left / 64 << 6;
        int startY = top / 64 << 6;
        for (int tx = startX; tx < left + size; tx += 64) {
            for (int ty = startY; ty < top + size; ty += 64) {
                int tile;
                if ((tile = tx / 64 + ty / 64 * mapCols) >= 0 && tile < mapCols * (mapRows - viewPadY / 64)) {
                    refreshTile(tile);
                }
            }
        }
        for (int k = actorRangeStart; k < actorRangeStart + actorRangeCount; k++) {
            if (actorActiveFlags[k] == 1 && actors[k].kind == 1) {
                actors[k].flags |= 0x400;
            }
        }
    }

    /**
     * The pool and the seven draw lists are created on first use only; every call then clears the
     * pool.
     */
    static void ensureActorPool() {
        if (actors == null) {
            actors = new Actor[250];
            actorActiveFlags = new byte[250];
            for (int i = 0; i < 250; i++) {
                actors[i] = new Actor(i);
            }
            actorsRendered = new Actor[7][250];
            actorRenderCounts = new int[7];
        }
        clearActorPool();
    }

    static void clearActorPool() {
        // Every actor is reset and deactivated, players included, unlike removeActor.
        for (int i = 0; i < 250; i++) {
            if (actors[i] != null) {
                actors[i].reset();
                actorActiveFlags[i] = 0;
            }
        }
        activeActorCount = 0;
        terrainActor = null;
        // The last level's target marker is gone with the pool; issueCommand would remove its slot.
        Actor.targetMarker = null;
    }

    /**
     * Draw order: layer 0 actors behind the terrain, then terrain tiles (only in battle states 7,
     * 18 and 19), the crosshair and charge beam, layers 1 to 6, the weapon icon and finally the
     * HUD.
     */
    static void renderWorld(RenderTarget g) {
        TileSprite.setTarget(g);
        for (int i = 0; i < actorRenderCounts[0]; i++) {
            actorsRendered[0][i].draw(g);
        }
        if (Game.getBattleState() == 7 || Game.getBattleState() == 18 || Game.getBattleState() == 19) {
            int viewWidth = Game.screenWidth;
            int viewHeight = Game.screenHeight;
            int scrollX = cameraWorldX;
            int scrollY = cameraWorldY;
            // Tiles are walked from the one under the view's top-left, starting up to 63 pixels
            // off screen. Example: cameraWorldX = 100 gives tile column 1, drawn from x = 64 - 100
            // = -36.
            int tileCol = scrollX / 64;
            int tileRow = scrollY / 64;
            int rowTile = tileCol + tileRow * mapCols;
            int startX = (tileCol << 6) - scrollX;
            int drawY = (tileRow << 6) - scrollY;
            while (drawY < viewHeight) {
                int tile = rowTile;
                int drawX = startX;
                while (drawX < viewWidth) {
                    int parity;
                    if (tile >= 0 && tile < mapTileCount && (tileFlags[tile] & 0x20) == 0 && (parity = tileParity(tile)) >= 0 && parity < Game.sprites[currentLevel].frameCount) {
                        // Full tiles draw the plain texture frame. Mixed tiles draw the same frame
                        // with blend mode 2 using the window's pixels as source, which shows only
                        // what remains of the wall.
                        if ((tileFlags[tile] & 8) != 0) {
                            TileSprite.blendMode = 0;
                            Game.sprites[currentLevel].drawFrame(parity, drawX, drawY, 0);
                        } else if ((tileFlags[tile] & 0x20) == 0) {
                            TileSprite.blendMode = 2;
                            int ring = (tile % mapCols - windowOriginX + windowRing) % tilesWide;
                            int row = tile / mapCols;
                            TileSprite.sourcePixels = tileWindow[row][ring];
                            Game.sprites[currentLevel].drawBuffered(parity, drawX, drawY, 0);
                        }
                    }
                    drawX += 64;
                    tile++;
                }
                drawY += 64;
                rowTile += mapCols;
            }
            // The blend mode goes back to 0 so that later sprite draws are not affected.
            TileSprite.blendMode = 0;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (Game.aimActor != null && (Game.aimActor.flags & 0x18) == 0) {
            Game.drawCrosshair(g, Game.crosshairAngle);
            if (Game.chargeTicks >= 12) {
                Actor.drawBeam(Game.aimActor.posX, Game.aimActor.posY, Game.aimActor.velocityX, Game.chargePower);
            }
        }
        for (int layer = 1; layer < 6; layer++) {
            for (int i = 0; i < actorRenderCounts[layer]; i++) {
                actorsRendered[layer][i].draw(g);
            }
        }
        for (int i = 0; i < actorRenderCounts[6]; i++) {
            actorsRendered[6][i].draw(g);
        }
        // While the selected actor is in command 3 with weapon 1, 7, 19 or 25, the weapon icon is
        // drawn 44 pixels above it.
        if (Game.currentUnit != null && Game.currentUnit.command == 3
                && (Game.currentUnit.state[15] == 1 || Game.currentUnit.state[15] == 7 || Game.currentUnit.state[15] == 19 || Game.currentUnit.state[15] == 25)) {
            int screenX = 0 + (Game.currentUnit.posX >> 16) - cameraWorldX;
            int screenY = 0 + (Game.currentUnit.posY >> 16) - cameraWorldY;
            Game.drawWeaponIcon(Game.currentUnit.state[15], screenX, screenY - 44);
        }
        if (Game.getBattleState() == 7 || Game.getBattleState() == 18 || Game.getBattleState() == 19) {
            Game.drawHud(g);
        }
    }

    /**
     * The bound is re-read each pass, so actors allocated during another actor's update are
     * updated in the same frame.
     */
    static void updateActors() {
        for (int i = 0; i < activeActorCount; i++) {
            if (actorActiveFlags[i] == 1) {
                actors[i].update();
            }
        }
    }

    /**
     * Reads a level's entity record. Each entry starts with a type byte: 60 to 65 are triggers, 80
     * to 96 timed actions, other non-zero types actors (effect types go to the effect pool), and 0
     * is a stamped decoration. Reading stops silently at the first exception, including running
     * out of data.
     */
    static void loadEntities(int record) {
        try {
            ByteReader is = null;
            try {
                is = new ByteReader(record);
                while (is.available() > 0) {
                    int type;
                    if ((type = is.read() & 0xff) >= 60 && type <= 65) {
                        Trigger trigger;
                        if (triggerCount >= 250) {
                            trigger = null;
                        } else {
                            Trigger created = triggerArray[triggerCount++];
                            created.type = (byte) type;
                            created.reset();
                            trigger = created;
                        }
                        trigger.load(is);
                        continue;
                    }
                    if (type >= 80 && type <= 96) {
                        Trigger trigger;
                        if (timedActionCount >= 250) {
                            trigger = null;
                        } else {
                            Trigger created = timedActions[timedActionCount++];
                            created.type = (byte) type;
                            created.reset();
                            trigger = created;
                        }
                        trigger.load(is);
                        continue;
                    }
                    if (type != 0) {
                        Actor actor;
                        if (Game.isEffectType(type)) {
                            actor = allocActor(type, Game.effectActors);
                        } else {
                            actor = allocActor(type, actors);
                        }
                        actor.readState(is, type);
                        // Players set the start of the team slot range and extend it; outside
                        // training they get flag 0x10.
                        if (type == 1) {
                            if (actorRangeStart == -1) {
                                actorRangeStart = actor.index;
                            }
                            actorRangeCount++;
                            if (!Game.isTrainingMode()) {
                                actor.flags |= 0x10;
                            }
                        }
                        continue;
                    }
                    // type 0: a decoration sprite stamped into the map
                    is.readShort();
                    // A decoration entry is a skipped short, the sprite id, a skipped byte, the
                    // onlyEmpty byte and a playfield-relative x, y, which are shifted by the
                    // origin.
                    int spriteId = is.read() & 0xff;
                    is.read();
                    int onlyEmpty = is.read() & 0xff;
                    short px = is.readShort();
                    short py = is.readShort();
                    stampSprite(px + viewOriginX, py + viewOriginY, spriteId, onlyEmpty != 0);
                }
            } catch (Exception e) {
            }
            is.close();
            ByteReader.clearCache();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Matches on key, including inactive slots below activeActorCount. Returns the first
     * match or null.
     */
    private static Actor findActorByKey(int key) {
        for (int i = 0; i < activeActorCount; i++) {
            if (actors[i].key == key) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * A negative handle means none. Only the low 16 bits select the slot, so the slot must be
     * below 250.
     */
    static Actor actorByHandle(int handle) {
        if (handle < 0) {
            return null;
        }
        int slot = handle & 0xffff;
        if (actorActiveFlags[slot] == 1) {
            return actors[slot];
        }
        return null;
    }

    /**
     * Takes an actor out of play. Kinds 12, 9, 1, and kind 19 on sprite bank 1, first clear their
     * wall pixels so they no longer block. Players keep their active flag so they stay in the team
     * range; all other kinds free their slot. Either way flags 0x18 are set.
     */
    static void removeActor(int slot) {
        Actor actor;
        if ((actor = actors[slot]).kind == 12 || actor.kind == 9 || actor.kind == 1) {
            clearActorArea(actor);
        }
        if (actor.kind == 19 && actor.spriteBank == 1) {
            clearActorArea(actor);
        }
        if (actor.kind != 1) {
            actorActiveFlags[slot] = 0;
        }
        if (actor.kind == 19) {
            actor.flags &= ~0x20;
        }
        int last;
        // activeActorCount shrinks to one past the highest still-active slot. Example: with slots
        // 0..9 in use, freeing 9 while 8 is already free leaves a count of 8.
        for (last = activeActorCount - 1; last >= 0 && actorActiveFlags[last] != 1; last--) {
        }
        activeActorCount = last + 1;
        actor.flags |= 0x18;
    }

    /**
     * Undoes removeActor's flags and marks the slot active. A kind-19 actor is also reset to
     * sprite bank 1 at animation 69, standing still.
     */
    private static void activateActor(int slot) {
        actorActiveFlags[slot] = 1;
        actors[slot].flags &= ~0x18;
        if (actors[slot].kind == 19) {
            actors[slot].setSpriteBank(1);
            actors[slot].animation = -1;
            actors[slot].setAnimation(actors[slot].state[1]);
            actors[slot].resetVelocity();
            actors[slot].setSpriteBank(1);
            actors[slot].setAnimation(69);
            actors[slot].flags |= 0x40;
        }
    }

    /**
     * Public entry to the main pool; returns null when all 250 slots are in use.
     */
    static Actor spawnActor(int type) {
        return allocActor(type, actors);
    }

    /**
     * Gives out the lowest free slot of the main pool, or the next entry of Game.effectActors for
     * any other pool (whose actors all get index 0). The actor is reset and typed, and every kind
     * except 23 gets its default state.
     */
    private static Actor allocActor(int type, Actor[] pool) {
        int slot = 0;
        Actor actor;
        if (pool == actors) {
            int i = 0;
            int free;
            while (true) {
                if (i >= 250) {
                    free = -1;
                    break;
                }
                if (actorActiveFlags[i] == 0) {
                    free = i;
                    break;
                }
                i++;
            }
            slot = free;
            if (free < 0) {
                return null;
            }
            actor = actors[slot];
            actorActiveFlags[slot] = 1;
            if (type == 19) {
                ownedActorCount++;
            }
            if (slot >= activeActorCount) {
                activeActorCount = slot + 1;
            }
        } else {
            actor = Game.effectActors[Game.effectActorCount++];
        }
        actor.reset();
        actor.kind = type;
        actor.index = slot;
        if (actor.kind != 23) {
            actor.setupState();
        }
        return actor;
    }

    /**
     * Scatters kind-6 actors at random 16.16 positions within width × height. Each gets one of two
     * frames per level (4/5 for 43 and 46, 0/1 for 44 and 47, 2/3 for 45), and about half go on
     * layer 0, behind the terrain.
     */
    static void spawnAmbientActors(int count, int level, int width, int height) {
        for (int i = 0; i < 50; i++) {
            Actor actor = allocActor(6, actors);
            actor.posX = Game.randomInt(width);
            actor.posY = Game.randomInt(height);
            int frame;
            switch (level) {
                case 43:
                case 46:
                    frame = 4;
                    break;
                case 44:
                case 47:
                    frame = 0;
                    break;
                case 45:
                    frame = 2;
                    break;
                default:
                    frame = 4;
                    break;
            }
            if (Game.randomInt(101) < 50) {
                actor.drawLayer = 0;
            }
            if (Game.randomInt(2) == 1) {
                frame++;
            }
            actor.setAnimation(frame);
        }
    }

    /**
     * Creates a kind-17 actor carrying value and the two bytes, with state[2] set to 1 and its
     * action time cleared; null when the pool is full.
     */
    static Actor spawnEffectActor(short value, byte first, byte second, byte extra) {
        Actor actor;
        if ((actor = allocActor(17, actors)) == null) {
            return null;
        }
        actor.spawn(17, actor.posX, actor.posX);
        actor.shortParams[0] = value;
        actor.state[0] = first;
        actor.state[1] = second;
        actor.state[2] = 1;
        actor.lastActionTime = 0L;
        return actor;
    }

    /**
     * Sets every kind-6 actor's velocity from the wind: drift is wind × 14 (917504 is 14 << 16),
     * keeping its sign, plus a random extra of up to 3 << 16 in the same direction. Falling speed
     * is fixed at 1.5 (98304). With no wind both parts are 0.
     */
    static void updateParticleDrift() {
        int drift = (Game.wind >= 0 ? 1 : -1) * (0 + (int) (Math.abs(Game.wind) * 917504L >> 16));
        for (int i = 0; i < activeActorCount; i++) {
            if (actorActiveFlags[i] == 1 && actors[i].kind == 6) {
                int jitter = 0;
                if (drift != 0) {
                    jitter = Game.randomInt(196608);
                }
                actors[i].velocityX = drift + (drift >= 0 ? 1 : -1) * jitter;
                actors[i].velocityY = 98304;
            }
        }
    }

    /**
     * Creates a supply crate over a random spot that passes the terrain actor's canTarget test,
     * starts it at y = 50 (3276800 is 50 << 16) and sets the camera to follow it. The loop retries
     * until such a spot is found.
     */
    static Actor spawnSupplyDrop() {
        Actor crate = allocActor(9, actors);
        crate.spriteBank = 12;
        crate.setAnimation(2);
        crate.resetVelocity();
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        crate.posX = 0;
        int placed = 0;
        while (placed == 0) {
            int testX = randInt(292, 1052);
            int testY = randInt(192, 576);
            crate.posX = testX << 16;
            crate.posY = testY << 16;
            if (crate.canTarget(terrainActor, crate.posX, crate.posY)) {
                placed = 1;
                crate.posY = 3276800;
            }
        }
        followActor(crate.index);
        crate.spriteBank = 12;
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        // Outside challenges 3, 4 and 5 a quarter of crates get intParams[0] = -1 and animation 3.
        // Challenge 5 gives item 24 once, then only -1 crates. All others hold a random entry of
        // Game.crateItems.
        if (Game.challengeType != 4 && Game.challengeType != 3 && Game.challengeType != 5 && Game.randomInt(100) < 25) {
            crate.intParams[0] = -1;
            crate.setAnimation(3);
        } else if (Game.challengeType == 5) {
            if (!reviveCrateGiven) {
                reviveCrateGiven = true;
                crate.intParams[0] = 24;
                crate.setAnimation(2);
            } else {
                crate.intParams[0] = -1;
                crate.setAnimation(3);
            }
        } else {
            crate.intParams[0] = Game.crateItems[Game.randomInt(Game.crateItems.length)];
            crate.setAnimation(2);
        }
        return crate;
    }

    /**
     * Places up to three actors of the given type (12 markers or 13 blockers), each with up to 40
     * random tries inside the playfield. A spot must rest on ground above the water, keep 30
     * pixels from others of its type, and for blockers also 6 pixels from markers. An actor that
     * finds no spot is removed.
     */
    private static void placeActors(int count, int type) {
        for (int n = 0; n < 3; n++) {
            Actor actor = allocActor(type, actors);
            actor.resetVelocity();
            boolean placed = false;
            int attempts = 0;
            while (!placed && attempts < 40) {
                int testX = Game.randomRange(viewOriginX, 960 + viewOriginX);
                int testY = Game.randomRange(viewOriginY, 384 + viewOriginY);
                actor.posX = testX << 16;
                actor.posY = testY << 16;
                int groundY;
                if (!actor.canTarget(terrainActor, testX << 16, testY << 16)) {
                    if ((groundY = actor.findGround(testX, testY, false)) < waterLineY) {
                        placed = true;
                    }
                } else {
                    // Markers and blockers are never placed where the terrain actor can target
                    // them; such tries are not counted toward the 40.
                    if (type == 13 || type == 12) {
                        placed = false;
                        continue;
                    }
                    if ((groundY = actor.findGround(testX, testY, true)) > 1572864 && groundY < waterLineY) {
                        placed = true;
                    }
                }
                actor.moveTo(testX << 16, groundY << 16);
                if (placed && type == 13 && actor.isUnsupported()) {
                    placed = false;
                }
                if (placed) {
                    int from = -1;
                    int to = -1;
                    if (type == 12 && markerActorIndex != -1) {
                        from = markerActorIndex;
                        to = markerActorIndex + markerCount - 1;
                    } else if (type == 13 && blockerActorIndex != -1) {
                        from = blockerActorIndex;
                        to = blockerActorIndex + blockerCount - 1;
                    }
                    if (from != -1) {
                        placed = isFarFromRange(actor, from, to, 30);
                    }
                    if (type == 13 && placed && markerActorIndex != -1) {
                        placed = isFarFromRange(actor, markerActorIndex, markerActorIndex + markerCount, 6);
                    }
                }
                // A marker is also rejected if any player in play could target it from there.
                if (placed && type == 12) {
                    for (int k = actorRangeStart; k < actorRangeStart + actorRangeCount; k++) {
                        if (actorActiveFlags[k] == 1 && actors[k].kind == 1 && !actors[k].isBusy() && actor.canTarget(actors[k], actor.posX, actor.posY)) {
                            placed = false;
                            break;
                        }
                    }
                }
                attempts++;
            }
            if (!placed) {
                markerCount--;
                if (markerActorIndex == actor.index) {
                    markerActorIndex = -1;
                }
                removeActor(actor.index);
            } else {
                if (type == 12) {
                    // A placed marker writes its box into wallBuffer as state 1, so other
                    // placement tests treat it as solid.
                    fillActorArea(actor, (byte) 1);
                    if (markerActorIndex == -1) {
                        markerActorIndex = actor.index;
                    }
                    markerCount++;
                }
                if (type == 13) {
                    if (blockerActorIndex == -1) {
                        blockerActorIndex = actor.index;
                    }
                    blockerCount++;
                }
            }
        }
    }

    /**
     * True when every actor in slots from..to-1 is at least minDistance away, measured as the
     * larger of |dx| and |dy| in pixels. A negative from starts at 0.
     */
    private static boolean isFarFromRange(Actor actor, int from, int to, int minDistance) {
        if (from < 0) {
            from = 0;
        }
        for (; from < to; from++) {
            if ((Math.abs((actors[from].posX >> 16) - (actor.posX >> 16)) > Math.abs((actors[from].posY >> 16) - (actor.posY >> 16))
                    ? Math.abs((actors[from].posX >> 16) - (actor.posX >> 16)) : Math.abs((actors[from].posY >> 16) - (actor.posY >> 16))) < minDistance) {
                return false;
            }
        }
        return true;
    }

    static Actor spawnItemActor(byte item, int x, int y) {
        Actor actor = allocActor(10, actors);
        // The item appears 25 pixels right of and 34 above the given point.
        actor.spawn(10, x + 25 << 16, y - 34 << 16);
        actor.state[0] = item;
        return actor;
    }

    /**
     * Steps from the current team's cursor to the next player of that team that is not busy or
     * hidden, wrapping within the player range. The team must have at least one such player, or
     * the loop never ends.
     */
    public static int nextTeamActor() {
        int i = Game.teamCursor[Game.currentTeam];
        do {
            i++;
            if (i < actorRangeStart) {
                i = actorRangeStart;
            }
            if (i > actorRangeStart + actorRangeCount - 1) {
                i = actorRangeStart;
            }
        } while (actors[i].kind != 1 || actors[i].isBusy() || actors[i].state[3] != Game.currentTeam || (actors[i].flags & 0x18) != 0);
        return i;
    }

    /**
     * Applies a blast to every active actor of the listed kinds within radius of (x, y). Force
     * falls linearly from weaponStats[1] at the centre to weaponStats[0] at the edge. Several
     * weapons spare the selected actor or actors in certain commands. Each hit actor gets a push,
     * and players switch to command 11 before taking damage.
     */
    static void applyExplosion(int weapon, int radius, int x, int y) {
        int range = radius << 16;
        int minForce = Game.weaponStats[weapon][0];
        int maxForce = Game.weaponStats[weapon][1];
        for (int i = 0; i < activeActorCount; i++) {
            Actor target;
            if (actorActiveFlags[i] == 1 && ((target = actors[i]).kind == 1 || target.kind == 12 || target.kind == 13 || target.kind == 9 || target.kind == 14
                    || target.kind == 19 || target.kind == 27) && range != 0
                    && (weapon != 8 || target.kind != 1 || target.command != 20 && target != Game.currentUnit) && (weapon != 31 || target != Game.currentUnit)
                    && (weapon != 28 || target != Game.currentUnit || target.command != 24 || target.state[15] != 32)
                    && (weapon != 16 && weapon != 12 || target.kind != 1 || target != Game.currentUnit)
                    && (weapon != 19 || target.kind != 1 || target.command != 24) && (weapon != 8 || target.kind != 1 || target.state[13] != 1)) {
                if (weapon == 34 && target.kind == 1) {
                    Game.vibrate();
                    Game.playSound(19);
                }
                Game.vector[0] = target.posX - x;
                // Distance is taken to the actor's shadow point; weapons 31 and 2 instead use the
                // horizontal gap on the selected actor's facing side.
                Game.vector[1] = target.getShadowY() - y;
                if (weapon == 31 || weapon == 2) {
                    Game.vector[0] = Game.currentUnit.state[5] * Math.abs(target.posX - x);
                }
                int distance;
                if ((distance = Game.vectorLength(Game.vector)) <= range) {
                    int force;
                    if (weapon == 31) {
                        force = 1966080;
                    } else {
                        // Example: minimum 10, maximum 50, radius 40, distance 20 gives 10 + 40 ×
                        // 20/40 = 30. Weapon 31 always uses 30 (1966080 is 30 << 16).
                        force = (minForce << 16) + (int) ((long) (maxForce - minForce << 16) * (int) (((long) range - distance << 16) / range) >> 16);
                    }
                    if (force >> 16 != 0) {
                        // This weapon hits each player at most once until alreadyHit is cleared
                        // elsewhere. Its users, rising (command 18) or cutting with the torch (24), are spared.
                        if (weapon == 2 && target.kind == 1) {
                            if (target.command == 18 || target.command == 24 || target.alreadyHit) {
                                continue;
                            }
                            target.alreadyHit = true;
                        }
                        // The push is a third of the offset vector times the force; the weapon
                        // cases below override it, and training mode cancels every push.
                        int pushX = (int) ((long) Game.vector[0] * force >> 16) / 3;
                        int pushY = (int) ((long) Game.vector[1] * force >> 16) / 3;
                        if (weapon == 16 && target.kind == 1) {
                            int angle = Game.currentUnit.intParams[5] * 180 >> 16;
                            int sin = Game.sin(angle);
                            int cos = Game.cos(angle);
                            pushX = Game.currentUnit.state[5] * (int) (983040L * sin >> 16);
                            pushY = (int) (983040L * cos >> 16);
                            target.state[17] = 1;
                        }
                        if (weapon == 12) {
                            pushX = 0;
                            pushY = 0;
                        }
                        if (weapon == 23) {
                            pushY = -131072;
                        }
                        if (weapon == 2) {
                            pushX = 131072 * (Game.vector[0] > 0 ? 1 : -1);
                            pushY = -786432;
                        }
                        if (Game.isTrainingMode()) {
                            pushX = 0;
                            pushY = 0;
                        }
                        target.addVelocity(pushX, pushY);
                        if (target.kind == 1) {
                            target.setCommand((byte) 11);
                        }
                        target.takeHit(weapon, force >> 16);
                    }
                }
            }
        }
    }

    /**
     * Returns the slot of the active player closest to (x, y) by |dx| + |dy| in 16.16, the first
     * one on ties, or -1 when there is none.
     */
    static int findNearestPlayer(int x, int y, int unused) {
        int found = 0;
        int best = 0;
        int result = -1;
        for (int i = 0; i < activeActorCount; i++) {
            if (actorActiveFlags[i] == 1 && actors[i].kind == 1) {
                int distance = Math.abs(actors[i].posX - x) + Math.abs(actors[i].posY - y);
                if (found == 0 || distance < best) {
                    best = distance;
                    found = 1;
                    result = i;
                }
            }
        }
        return result;
    }

    /**
     * Removes kind-5 actors shown with bank 5 animation 13 once 100 ticks have passed since their
     * last action.
     */
    static void removeExpiredActors() {
        for (int i = 0; i < activeActorCount; i++) {
            if (actors[i].kind == 5 && actors[i].spriteBank == 5 && actors[i].animation == 13 && Game.tick - actors[i].lastActionTime >= 100L) {
                removeActor(i);
            }
        }
    }

    static void removeEffectActors() {
        for (int i = 0; i < activeActorCount; i++) {
            if (actors[i].kind == 17) {
                removeActor(i);
            }
        }
    }

    /**
     * Passes every slot through removeActor. Players therefore keep their active flag here; only
     * clearActorPool clears them.
     */
    static void clearAllActors() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < 250; i++) {
            removeActor(i);
        }
        Actor.attachedEffect = null;
    }

    /**
     * Finds the teammate of the selected actor nearest to reviveTarget on the right (direction 0)
     * or on the left, by x only. Hidden (flag 0x10) and off-map actors are skipped, as are any
     * more than 1000 pixels away (65536000 is 1000 << 16). In sandbox, with no teammate found,
     * reviveTarget itself is returned.
     */
    static Actor findNeighbourActor(int direction) {
        int best = 65536000;
        int result = -1;
        for (int k = actorRangeStart; k < actorRangeStart + actorRangeCount; k++) {
            if (k != Actor.reviveTarget.index && (actors[k].flags & 0x10) != 16 && actorActiveFlags[k] == 1 && actors[k].kind == 1 && actors[k].state[3] == Game.currentUnit.state[3]
                    && actors[k].posY < (waterLineY << 16) + 1572864 && actors[k].posY < trueSizeY << 16 && actors[k].posX > 192
                    && actors[k].posX < trueSizeX - 192 << 16 && actors[k].posX >> 16 > 192) {
                int dx = actors[k].posX - Actor.reviveTarget.posX;
                if (direction == 0) {
                    if (dx > 0 && dx < best) {
                        best = dx;
                        result = k;
                    }
                } else if (dx < 0 && Math.abs(dx) < Math.abs(best)) {
                    best = dx;
                    result = k;
                }
            }
        }
        if (Game.sandboxMode && result == -1) {
            result = Actor.reviveTarget.index;
        }
        if (result == -1) {
            return null;
        }
        return actors[result];
    }

    /**
     * Runs once per turn (guarded by Game.poisonApplied), except in challenge 4. Each player
     * marked hit adds weaponStats[12][0] to intParams[9]; any that are now dead are followed by
     * the camera and switched to animation 82.
     */
    static void applyTurnDamage() {
        if (Game.challengeType != 4 && !Game.poisonApplied) {
            for (int k = actorRangeStart; k < actorRangeStart + actorRangeCount; k++) {
                if (actorActiveFlags[k] == 1 && actors[k].hit && actors[k].kind == 1) {
                    actors[k].intParams[9] += Game.weaponStats[12][0];
                    if (actors[k].dead) {
                        followActor(actors[k].index);
                        actors[k].setSpriteBank(1);
                        actors[k].setAnimation(82);
                    }
                }
            }
            Game.poisonApplied = true;
        }
    }

    /**
     * Map-pixel write into the playfield buffer; writes outside the playfield are dropped. Example
     * with a 192 origin: (192, 192) is index 0 and (1151, 575) is 959 + 383 × 960 = 368639, the
     * last byte.
     */
    static void setPixelAt(int x, int y, byte value) {
        if (x < playfieldWidth + viewOriginX && y < playfieldHeight + viewOriginY && x >= viewOriginX && y >= viewOriginY) {
            int index = x - viewOriginX + (y - viewOriginY) * playfieldWidth;
            wallBuffer[index] = value;
        }
    }

    /**
     * Returns the state as 0..255 (so -1 reads as 255), and 0 for any point outside the playfield,
     * which therefore always counts as empty.
     */
    public static int getPixelAt(int x, int y) {
        if (x < playfieldWidth + viewOriginX && y < playfieldHeight + viewOriginY && x >= viewOriginX && y >= viewOriginY) {
            int index = x - viewOriginX + (y - viewOriginY) * playfieldWidth;
            return wallBuffer[index] & 0xff;
        }
        return 0;
    }

    static boolean isOpenBelow(int x, int y) {
        return 0 == getPixelAt(x, y + 1);
    }

    /**
     * Marks the actor's bounding box as state 1 in the map, whatever the second argument.
     */
    static void fillActorArea(Actor actor, byte unused) {
        int left = (actor.posX >> 16) + actor.bounds[0];
        int top = (actor.posY >> 16) + actor.bounds[1];
        int width = actor.bounds[2] - actor.bounds[0];
        int height = actor.bounds[3] - actor.bounds[1];
        for (int px = left; px < left + width; px++) {
            for (int py = top; py < top + height; py++) {
                setPixelAt(px, py, (byte) 1);
            }
        }
    }

    /**
     * Empties the actor's bounding box in the map; callers do this before an actor moves or
     * disappears so its old footprint stops blocking.
     */
    static void clearActorArea(Actor actor) {
        int left = (actor.posX >> 16) + actor.bounds[0];
        int top = (actor.posY >> 16) + actor.bounds[1];
        int width = actor.bounds[2] - actor.bounds[0];
        int height = actor.bounds[3] - actor.bounds[1];
        for (int px = left; px < left + width; px++) {
            for (int py = top; py < top + height; py++) {
                setPixelAt(px, py, (byte) 0);
            }
        }
    }

    /**
     * Tests five points of the box (four corners and the centre) and reports blocked if any
     * exceeds the limit. Lenient mode lets states up to 3 through, the outline and lighter shades.
     */
    static boolean isBlocked(int x, int y, int width, int height, boolean lenient) {
        int limit = 0;
        if (lenient) {
            limit = 3;
        }
        if (getPixelAt(x, y) <= limit && getPixelAt(x + width, y) <= limit && getPixelAt(x, y + height) <= limit && getPixelAt(x + width / 2, y + height / 2) <= limit
                && getPixelAt(x + width, y + height) <= limit) {
            return false;
        }
        return true;
    }

    /**
     * Same five-point test around a centre point with half sizes; lenient mode allows states up to
     * 1.
     */
    static boolean isBlockedAround(int x, int y, int halfWidth, int halfHeight, boolean lenient) {
        int limit = 0;
        if (lenient) {
            limit = 1;
        }
        if (getPixelAt(x - halfWidth, y - halfHeight) <= limit && getPixelAt(x + halfWidth, y - halfHeight) <= limit && getPixelAt(x, y) <= limit
                && getPixelAt(x - halfWidth, y + halfHeight) <= limit && getPixelAt(x + halfWidth, y + halfHeight) <= limit) {
            return false;
        }
        return true;
    }

    /**
     * States: 0 stopped, 1 reset, 2 running; setting the same state again does nothing.
     */
    static void setTimerState(int state) {
        if (timerState == state) {
            return;
        }
        timerState = state;
    }

    /**
     * Turn timer: 46 seconds normally, 16 in challenge 1 of mode 2. A warning sounds below 6
     * seconds, and the turn ends at 0 in menu states 2..4. During the retreat phase it instead
     * waits for the grace time or a skip, then stops. The timer is ignored while freePlay is
     * set, which the sandbox always forces.
     */
    static void updateTimer() {
        if (Game.sandboxMode) {
            freePlay = true;
        }
        if (timerState == 0) {
            return;
        }
        // In the retreat phase the hold ends after timerGrace milliseconds (the pause span
        // counted) or on a skip, unless the retreat is locked.
        if (Game.retreatPhase && !freePlay) {
            if ((Input.now() - (timerHoldStart + timerPausedSpan) > timerGrace || Game.skipRetreat) && !Game.retreatLocked) {
                Game.retreatPhase = false;
                setTimerState(0);
                return;
            }
        } else {
            if (freePlay) {
                return;
            }
            if (Game.challengeType == 1 && Game.gameMode == 2) {
                // Example: started at 10000 ms, now 30000 with 2000 ms paused gives 10000 + 46000
                // - 30000 + 2000 = 28000 ms left.
                timerRemaining = timerStart + 16000L - Input.now() + timerPausedSpan;
            } else {
                timerRemaining = timerStart + timerDuration - Input.now() + timerPausedSpan;
            }
            if (timerRemaining < 6000L && (Game.soundFlags & 1) == 0) {
                Game.playWarning(1);
            }
            // Time running out ends the turn only in menu states 2, 3 and 4; a selected actor in
            // command 2 drops back to command 1.
            if (timerRemaining <= 0L && (Game.menuState == 2 || Game.menuState == 4 || Game.menuState == 3)) {
                Game.setBattleState(5);
                if (Game.currentUnit != null && Game.currentUnit.command == 2) {
                    Game.currentUnit.setCommand((byte) 1);
                }
            }
        }
    }

    /**
     * Starts a fresh turn: the pause span is cleared and the clock starts now.
     */
    static void startTimer() {
        timerPausedSpan = 0L;
        timerStart = Input.now();
        setTimerState(2);
    }

    static void resetTimer() {
        timerPausedSpan = 0L;
        setTimerState(1);
    }

    /**
     * A selected actor with state[12] equal to 1 starts the retreat phase, timed from now less the
     * pause span; with state[12] equal to 0 the timer stops.
     */
    static void holdTimer() {
        if (Game.currentUnit != null && Game.currentUnit.state[12] == 1) {
            Game.retreatPhase = true;
            timerHoldStart = Input.now() - timerPausedSpan;
        }
        if (Game.currentUnit != null && Game.currentUnit.state[12] == 0) {
            setTimerState(0);
        }
    }

    static void stopTimer() {
        setTimerState(0);
    }

    static void resumeTimer() {
        setTimerState(2);
    }

    /**
     * While suspended, timerPausedSpan holds a shifted stamp (now minus the span so far) rather
     * than a duration.
     */
    static void suspendTimer() {
        timerPausedSpan = Input.now() - timerPausedSpan;
        setTimerState(0);
    }

    static void unsuspendTimer() {
        if (Game.currentUnit != null) {
            // The selected actor's lastActionTime is shifted forward too, so its own timing skips the
            // pause.
            Game.currentUnit.lastActionTime += Input.now() - timerPausedSpan;
        }
        if (timerState != 0) {
            return;
        }
        // Converts the stamp back into a duration that includes this pause. Example: span 0,
        // suspended at 20000 and resumed at 23000 gives 3000 ms.
        timerPausedSpan = Input.now() - timerPausedSpan;
        setTimerState(1);
    }

    /**
     * For each enabled type-60 trigger watching this actor (params[5] of -1 watches every actor),
     * counts entries: now inside but not at the old position. When the count reaches values[1] the
     * trigger fires and the count restarts. A required count of 0 or less fires on every call.
     */
    static void checkAreaTriggers(Actor actor, int oldX, int oldY) {
        for (int i = 0; i < triggerCount; i++) {
            if (triggerArray[i].type == 60) {
                Trigger trigger = triggerArray[i];
                int prevY = oldY >> 16;
                int prevX = oldX >> 16;
                if (trigger.enabled && (trigger.params[5] == -1 || actor.key == trigger.params[5])) {
                    if (trigger.contains(actor.posX >> 16, actor.posY >> 16) && !trigger.contains(prevX, prevY)) {
                        trigger.values[2]++;
                    }
                    if (trigger.values[2] >= trigger.values[1]) {
                        trigger.fire();
                        trigger.values[2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fires enabled triggers of one type. 61 fires when the keyed actor is inside its area, 62
     * always, 63 when the actor holds weapon values[1] (with anyWeapon, only for value 33), 64
     * when ownedActorCount equals values[1], and 65 on turn params[1]. Nothing here disables a
     * trigger, so it can fire again.
     */
    static void fireTriggers(short type, Actor actor, boolean anyWeapon) {
        for (int i = 0; i < triggerCount; i++) {
            if (triggerArray[i].type == type) {
                Trigger trigger = triggerArray[i];
                if (trigger.enabled) {
                    switch (trigger.type) {
                        case 61:
                            if (actor.key == trigger.params[5] && trigger.contains(actor.posX >> 16, actor.posY >> 16)) {
                                trigger.fire();
                            }
                            break;
                        case 62:
                            trigger.fire();
                            break;
                        case 63:
                            if (anyWeapon) {
                                if (trigger.values[1] == 33) {
                                    trigger.fire();
                                }
                                break;
                            }
                            if (actor.state[15] == trigger.values[1]) {
                                trigger.fire();
                            }
                            break;
                        case 64:
                            if (ownedActorCount == trigger.values[1]) {
                                trigger.fire();
                            }
                            break;
                        case 65:
                            if (Game.turnIndex == trigger.params[1]) {
                                trigger.fire();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Looks for the key among triggers first, then among timed actions, and returns the first
     * match or null.
     */
    static Trigger findTriggerByKey(int key) {
        for (int i = 0; i < triggerCount; i++) {
            if (triggerArray[i].key == key) {
                return triggerArray[i];
            }
        }
        for (int i = 0; i < timedActionCount; i++) {
            if (timedActions[i].key == key) {
                return timedActions[i];
            }
        }
        return null;
    }
}
