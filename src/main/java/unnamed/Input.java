package unnamed;

/**
 * Keys and time. The device window feeds the key bits (press/release); the frame loop
 * calls latch() once a frame, which turns the keys that went down since the last frame
 * into the pressed set and advances the game clock by one frame (50 ms at 20 frames a second).
 */
final class Input {

    static final int FRAME_MS = 50;

    private static int held;
    private static int pressed;
    /**
     * Release never clears wentDown, so a key pressed and released within one frame still shows as
     * pressed after the next latch.
     */
    private static int wentDown;
    private static long clock;

    /** The game clock in milliseconds. */
    static long now() {
        return clock;
    }

    /** Any of the mask's keys is held down. */
    static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Any of the mask's keys went down since the previous frame. */
    static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    static synchronized void press(int bits) {
        held |= bits;
        wentDown |= bits;
    }

    static synchronized void release(int bits) {
        held &= ~bits;
    }

    /** Forgets the keys that went down, so a press already acted on is not seen again. */
    static synchronized void clearPressed() {
        pressed = 0;
        wentDown = 0;
    }

    static synchronized void latch() {
        pressed = wentDown;
        wentDown = 0;
        // The clock moves only here, so it counts latched frames, not wall time: 20 latches make
        // 1000 ms.
        clock += FRAME_MS;
    }
}
