package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's sound and vibration. There is no audio device here: each request is
 * only recorded in log ("play 13", "stop", "warning 1", "vibrate 80"), for tests to read.
 */
public final class Sound {

    public static final List<String> log = new ArrayList<String>();

    public static void play(int id) {
        log.add("play " + id);
    }

    public static void stop() {
        log.add("stop");
    }

    /** The turn timer's warning tone. */
    public static void warning(int id) {
        log.add("warning " + id);
    }

    public static void vibrate(int ms) {
        log.add("vibrate " + ms);
    }
}
