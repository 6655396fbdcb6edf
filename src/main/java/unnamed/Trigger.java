package unnamed;

/**
 * A level script entry: a condition trigger (types 60..65, tested by WorldMap.fireTriggers and
 * checkAreaTriggers) or a timed action (types 80..96, run by WorldMap.updateFrame params[1]
 * frames after it is enabled, params[0] counting the frames).
 *
 * Record body after the type byte, little-endian: s16 key, u8 enabled, 9 x s16 params[0..8],
 * 6 x s8 values[0..5] (27 bytes).
 *
 * Condition triggers use params[1..4] as the area x, y, width, height in map pixels (type 65
 * uses params[1] as the turn), params[5] as the actor key, params[6..8] as the keys of the timed
 * actions they start (-1 none), values[0] != 0 to stay armed after firing, values[1] as the
 * count or weapon and values[2] as the entry counter.
 */
final class Trigger {

    byte type;
    boolean enabled;
    short params[] = new short[9];
    byte values[] = new byte[6];
    int key;

    /** Clears everything but the type. */
    void reset() {
        key = 0;
        enabled = false;
        for (int i = 0; i < params.length; i++) {
            params[i] = 0;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    void load(ByteReader in) {
        key = in.readShort();
        // The fields are read in record order: 2 + 1 + 9 * 2 + 6 = 27 bytes.
        enabled = in.read() != 0;
        for (int i = 0; i < params.length; i++) {
            params[i] = in.readShort();
        }
        for (int i = 0; i < values.length; i++) {
            // Values are signed, so a 0xFF byte reads as -1.
            values[i] = (byte) in.read();
        }
    }

    /** Whether the map pixel (x, y) lies inside the trigger's area. */
    boolean contains(int x, int y) {
        // Left and top edges are inside, right and bottom outside. An area at x 100 with width 20
        // holds x 100..119.
        return x >= params[1] && x < params[1] + params[3] && y >= params[2] && y < params[2] + params[4];
    }

    /**
     * Starts the timed actions whose keys are in params[6..8]: each is enabled with its frame
     * count reset. Unless values[0] is set the trigger then disarms itself.
     */
    void fire() {
        for (int i = 6; i <= 8; i++) {
            if (params[i] != -1) {
                Trigger action = WorldMap.findTriggerByKey(params[i]);
                // Zeroing the count restarts the delay, so an action fired again waits its full
                // params[1] frames anew.
                action.params[0] = 0;
                action.enabled = true;
            }
        }
        if (values[0] == 0) {
            enabled = false;
        }
    }
}
