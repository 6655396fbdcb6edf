package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/** The rules the game rests on: Game's arithmetic and weapon predicates, Trigger, ByteReader, TileSprite, Input. */
public class RulesTest {

    /** Whole degrees in, 16.16 out, any turn; angleOf is a bearing that (sin, cos) turn back into the direction. */
    @Test
    public void trigAndBearings() {
        assertTrue(Game.sin(90) == 65536 && Game.cos(0) == 65536);
        // Half of 65536 is 32768, so sin(-30) is -0.5 in 16.16.
        assertEquals(-32768, Game.sin(-30));
        assertEquals(-65536, Game.sin(-90));
        assertEquals(-65536, Game.cos(-180));
        assertEquals(Game.cos(60), Game.cos(-60));
        // 370 is one full turn plus 10, so it gives the same value as 10.
        assertEquals(Game.sin(10), Game.sin(370));

        // 0 along +y (down), 90 along +x, -90 along -x, 180 up; angleOf(|dy|, |dx|) is an elevation
        assertEquals(0, Game.angleOf(0, 5));
        assertEquals(90, Game.angleOf(5, 0));
        assertEquals(-90, Game.angleOf(-5, 0));
        assertEquals(180, Game.angleOf(0, -5));
        assertEquals(45, Game.angleOf(3, 3));
        // the drilling shot and the trails step along (sin, cos) of the bearing folded into 0..359
        int[][] dirs = {{30, 40}, {-30, 40}, {30, -40}, {-30, -40}, {-50, 0}};
        for (int[] d : dirs) {
            int a = Game.angleOf(d[0], d[1]);
            if (a < 0) {
                // This folds a negative bearing into 0..359, e.g. -90 becomes 270.
                a = 360 - Math.abs(a);
            }
            // Each direction has length 50 (30, 40 gives 50), so 50 times the unit (sin, cos) must
            // land within half a pixel of it.
            assertEquals(d[0], Game.sin(a) * 50.0 / 65536, 0.5);
            assertEquals(d[1], Game.cos(a) * 50.0 / 65536, 0.5);
        }

        // full turn 0..65535 from +y toward +x; the left half (x < 0) is 32768 and up
        assertEquals(0, Game.angleFull(0, 7));
        assertEquals(16384, Game.angleFull(7, 0));
        assertEquals(32768, Game.angleFull(0, -7));
        assertEquals(49152, Game.angleFull(-7, 0));
        // Any point with x < 0 falls in the left half, whatever the sign of y.
        assertTrue(Game.angleFull(-1, 100) >= 32768 && Game.angleFull(-1, -100) >= 32768);
        assertTrue(Game.angleFull(1, 100) < 32768 && Game.angleFull(1, -100) < 32768);
    }

    /** Lengths of raw 16.16 vectors need long math; vectorLength leaves a unit vector and survives a zero one. */
    @Test
    public void lengthsAndRoots() {
        // Squaring 4 << 16 gives 2^36, past int range, so this passes only if the sum of squares
        // is taken in long.
        assertEquals(5 << 16, Game.distance(3 << 16, 4 << 16));
        assertEquals(5, Game.distance(-3, -4));
        // 1344 << 16 squared is about 7.8e15, far beyond int. A tolerance of 1 allows for the
        // rounded root.
        assertEquals(Math.hypot(1344 << 16, 1000 << 16), Game.distance(1344 << 16, -(1000 << 16)), 1.0);

        int[] v = {3 << 16, 4 << 16};
        assertEquals(5 << 16, Game.vectorLength(v));
        // 3/5 of 65536 is 39321.6 and 4/5 is 52428.8; both are truncated, not rounded.
        assertArrayEquals(new int[] {39321, 52428}, v);
        int[] zero = {0, 0};
        // A zero vector stays zero and does not throw.
        assertTrue(Game.vectorLength(zero) == 0 && zero[0] == 0 && zero[1] == 0);

        assertTrue(Game.sqrtFloor(0) == 0 && Game.sqrtFloor(-5) == 0);
        assertTrue(Game.sqrtFloor(15) == 3 && Game.sqrtFloor(16) == 4);
        // 2^32 - 1 and 2^32 lie past int range, so the argument is a long. The floor of the root
        // is 65535 just below 2^32 and exactly 65536 at it.
        assertEquals(65535, Game.sqrtFloor(4294967295L));
        assertEquals(65536, Game.sqrtFloor(4294967296L));
    }

    /** randomInt never throws (n <= 0 occurs) and stays in 0..|n|-1; randomRange reaches both ends. */
    @Test
    public void randomBounds() {
        // With a fixed seed the draws below are the same on every run.
        Game.random.setSeed(7);
        int[] bounds = {-5, -2, 0, 1, 7, 88000000};
        for (int n : bounds) {
            for (int i = 0; i < 2000; i++) {
                int r = Game.randomInt(n);
                // For n = 0 and n = 1 the only value allowed is 0. A negative n behaves like |n|.
                assertTrue(n + " gave " + r, r >= 0 && r <= Math.max(Math.abs(n) - 1, 0));
            }
        }
        int[][] ranges = {{0, 4}, {-20, 20}, {40, 140}};
        for (int[] range : ranges) {
            boolean low = false, high = false;
            // 5000 draws over at most 101 values is enough to reach both ends.
            for (int i = 0; i < 5000; i++) {
                int r = Game.randomRange(range[0], range[1]);
                assertTrue(r >= range[0] && r <= range[1]);
                low |= r == range[0];
                high |= r == range[1];
            }
            assertTrue(range[0] + ".." + range[1], low && high);
        }
    }

    /** Rectangles that only touch do not overlap; 16.16 division; RGB565 keeps the pure colours. */
    @Test
    public void rectsDivisionAndColours() {
        assertTrue(Game.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // Ending at x 10 and starting at x 10 only touch; that is not an overlap.
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, -5, 0, 5, 10));
        assertTrue(Game.rectOverlapsCell(0, 0, 10, 10, 7, 7, 3));
        assertFalse(Game.rectOverlapsCell(0, 0, 10, 10, 10, 7, 3));

        assertEquals(5 << 16, Game.fixedDiv(5 << 16, 65536));
        // Raw ints divide as (a << 16) / b, so 1 / 2 gives 0.5, which is 32768.
        assertEquals(32768, Game.fixedDiv(1, 2));
        assertEquals(-98304, Game.fixedDiv(-3 << 16, 2 << 16));
        // 1000 << 16 shifted left 16 more needs a long intermediate to stay exact.
        assertEquals(100 << 16, Game.fixedDiv(1000 << 16, 10 << 16));

        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFFFFFF, 0x000000};
        for (int c : colours) {
            // Alpha is set because toRgb565 takes ARGB. Only all-on or all-off channels are
            // tested, and these lose nothing to 5 or 6 bits.
            assertEquals(Integer.toHexString(c), c, Game.fromRgb565(Game.toRgb565(0xFF000000 | c)));
        }
    }

    /** Charged weapons have a speed and are aimed; every launched or ray weapon has a speed; the timed ones take the fuse. */
    @Test
    public void weaponPredicates() {
        for (int w = 0; w < 36; w++) {
            if (Game.isCharged(w)) {
                assertTrue("speed " + w, Game.getSpeed(w) > 0);
                assertTrue("aimed " + w, Game.isAimed(w));
            }
        }
        int[] launched = {0, 1, 6, 7, 12, 13, 18, 19, 25, 30};
        for (int w : launched) {
            assertTrue("speed " + w, Game.getSpeed(w) > 0);
        }
        int[] timed = {1, 7, 13, 19, 25, 31};
        for (int w : timed) {
            assertTrue("fuse " + w, Game.hasFuse(w));
        }
        assertFalse(Game.hasFuse(0));
        assertFalse(Game.hasFuse(6));
    }

    /** Little-endian signed shorts, bytes 0..255, available() counting down, and a read past the end throws. */
    @Test
    public void byteReader() throws Exception {
        // Little-endian pairs: 34 12 is 0x1234, FE FF is -2, 00 80 is -32768. The lone FF must
        // read as unsigned 255.
        File f = writeRecord(991, new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0x80, (byte) 0xFF});
        try {
            // Clearing the cache before and after means no cached copy of record 991 is read in,
            // or left behind for another test.
            ByteReader.clearCache();
            ByteReader r = new ByteReader(991);
            assertEquals(7, r.available());
            assertEquals(0x1234, r.readShort());
            assertEquals(-2, r.readShort());
            assertEquals(-32768, r.readShort());
                assertEquals(255, r.read());
            assertEquals(0, r.available());
            assertThrows(RuntimeException.class, r::read);
        } finally {
            ByteReader.clearCache();
            f.delete();
        }
    }

    /**
     * Triggers loaded from a record body: the area test is half-open; firing enables the timed actions
     * named by key with their count reset, and disarms the trigger unless it repeats.
     */
    @Test
    public void triggers() throws Exception {
        Play.match(3);
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // x 100, y 200, 10 wide and 20 high, which the contains checks below pin as half-open. The
        // params also hold the action keys 10 and 11 between the two triggers.
        entry(rec, 62, 1, 1, new int[] {0, 100, 200, 10, 20, -1, 10, -1, -1}, 0);
        entry(rec, 62, 2, 1, new int[] {0, 0, 0, 0, 0, -1, -1, 11, -1}, 1);
        // Type 80 actions start disabled. Param 0 holds the counts 7 and 3, which firing resets to
        // 0.
        entry(rec, 80, 10, 0, new int[] {7, 100, 0, 0, 0, 0, 0, 0, 0}, 0);
        entry(rec, 80, 11, 0, new int[] {3, 100, 0, 0, 0, 0, 0, 0, 0}, 0);
        File f = writeRecord(990, rec.toByteArray());
        try {
            WorldMap.loadEntities(990);
        } finally {
            f.delete();
        }
        Trigger once = WorldMap.findTriggerByKey(1), repeating = WorldMap.findTriggerByKey(2);
        Trigger firstAction = WorldMap.findTriggerByKey(10), secondAction = WorldMap.findTriggerByKey(11);
        assertTrue(once.type == 62 && once.enabled);
        assertEquals(-1, once.params[5]);
        // The final repeat byte of the entry shows up as values[0].
        assertEquals(1, repeating.values[0]);
        assertFalse(firstAction.enabled);
        assertTrue(firstAction.params[0] == 7 && firstAction.params[1] == 100);

        assertTrue(once.contains(100, 200) && once.contains(109, 219));
        assertFalse(once.contains(110, 200) || once.contains(100, 220) || once.contains(99, 210) || once.contains(105, 199));

        WorldMap.fireTriggers((short) 62, null, false);
        assertTrue(firstAction.enabled && secondAction.enabled);
        assertTrue(firstAction.params[0] == 0 && secondAction.params[0] == 0);
        assertFalse(once.enabled);
        assertTrue(repeating.enabled);
    }

    /** Bank 1: frame boxes from size and anchor, mirrored by flag bit 0; the blow animation lands once on tag 143. */
    @Test
    public void spriteBank() {
        TileSprite s = TileSprite.load(1);
        assertEquals(342, s.frameCount);
        assertArrayEquals(new int[] {-6, -20, 6, 0}, s.getBounds(0, 0, 0).clone());
        assertArrayEquals(new int[] {-10, -12, 0, -9}, s.getBounds(337, 0, 0).clone());
        // Bit 0 of the flags mirrors the box about x 0, so -10..0 becomes 0..10.
        assertArrayEquals(new int[] {0, -12, 10, -9}, s.getBounds(337, 0, 1).clone());

        assertTrue(s.animLength(0) == 4 && s.frameDelay(0, 0) == 2);
        assertEquals(6, s.animLength(43));
        int tags = 0;
        for (int i = 0; i < s.animLength(43); i++) {
            // Tag 143 must sit on exactly one frame of animation 43, so the blow lands once.
            tags += s.frameTag(43, i) == 143 ? 1 : 0;
        }
        assertEquals(1, tags);
        assertEquals(143, s.frameTag(43, 3));
        assertEquals(1, s.frameDelay(43, 3));
    }

    /** isPressed is an edge seen for one frame (even a tap inside a frame); isHeld is the level; time moves 50 ms a latch. */
    @Test
    public void keys() {
        Input.release(-1);
        Input.clearPressed();
        long t = Input.now();
        Input.press(16);
        // A press is not seen as an edge until the next latch.
        assertTrue(!Input.isPressed(16) && Input.isHeld(16));
        Input.latch();
        // 4112 is 16 | 4096, so isPressed holds when any bit of the mask was pressed.
        assertTrue(Input.isPressed(4112) && !Input.isPressed(1));
        Input.latch();
        assertTrue(!Input.isPressed(16) && Input.isHeld(16));
        Input.release(16);
        assertFalse(Input.isHeld(16));

        Input.press(1);
        Input.release(1);
        Input.latch();
        // A press and release between two latches still shows as one edge.
        assertTrue(Input.isPressed(1) && !Input.isHeld(1));
        Input.clearPressed();
        assertFalse(Input.isPressed(1));
        // Three latches at 50 ms each add 150.
        assertEquals(t + 150, Input.now());
    }

    /**
     * Entry layout: type byte, 16-bit little-endian key, enabled byte, nine 16-bit params, repeat
     * byte, then five zero bytes, 28 bytes in all.
     */
    private static void entry(ByteArrayOutputStream out, int type, int key, int enabled, int[] params, int repeat) {
        out.write(type);
        out.write(key);
        out.write(key >> 8);
        out.write(enabled);
        for (int p : params) {
            out.write(p);
            out.write(p >> 8);
        }
        out.write(repeat);
        out.write(new byte[5], 0, 5);
    }

    /** Puts a record where the program's resource lookup finds it. */
    private static File writeRecord(int n, byte[] bytes) throws Exception {
        // The class output root is where the resource lookup looks for records/<n>.bin.
        File root = new File(ByteReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File f = new File(root, "records/" + n + ".bin");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }
}
