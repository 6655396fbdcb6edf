package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Texts by id, read once from texts.txt (one "id TAB text" line per id), and the drawing target
 * and font that Game's text drawing uses.
 */
final class Resources {

    static RenderTarget graphics;
    /**
     * The font takes Game.mainFont's value when Resources is first initialised. A later change to
     * Game.mainFont is seen only through setFont.
     */
    static Object font = Game.mainFont;

    private static HashMap<Integer, String> texts;

    static void setGraphics(RenderTarget g) {
        graphics = g;
    }

    static void setFont(Object f) {
        font = f;
    }

    /** Puts text id into buf and returns buf. */
    static Game.Text loadText(int id, Game.Text buf) {
        buf.clear();
        buf.append(text(id));
        return buf;
    }

    static String text(int id) {
        // The file is read on the first lookup only and kept for the rest of the run.
        if (texts == null) {
            texts = new HashMap<Integer, String>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(Resources.class.getResourceAsStream("/texts.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Every line needs a tab, or substring(0, -1) throws. The id is the text
                    // before the first tab, and a repeated id keeps its last text.
                    texts.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // An id absent from the file gives null.
        return texts.get(id);
    }
}
