package unnamed;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stand-in for the phone: a desktop window that shows the 240 x 320 screen scaled up, turns the
 * keyboard into the phone's key bits for Input, and runs one Game frame every 50 ms.
 */
public class Window extends Frame {

    static final int SCALE = 2;

    public Window() {
        super("Artillery");
        setSize(Game.screenWidth * SCALE, Game.screenHeight * SCALE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                Input.press(bits(e));
            }

            public void keyReleased(KeyEvent e) {
                Input.release(bits(e));
            }
        });
    }

    /** Arrows, Enter as fire, digits 1..9, '*', '#', the two soft keys (F1, F2) and back (Escape). */
    static int bits(KeyEvent e) {
        char c = e.getKeyChar();
        if (c >= '1' && c <= '9') {
            return 1 << (c - '0' + 7);
        }
        if (c == '*') {
            return 1 << 18;
        }
        if (c == '#') {
            return 1 << 19;
        }
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return 1;
            case KeyEvent.VK_DOWN: return 2;
            case KeyEvent.VK_LEFT: return 4;
            case KeyEvent.VK_RIGHT: return 8;
            case KeyEvent.VK_ENTER: return 16;
            case KeyEvent.VK_F1: return 32;
            case KeyEvent.VK_F2: return 64;
            case KeyEvent.VK_ESCAPE: return 1 << 23;
            default: return 0;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(Game.screen.getImage(), getInsets().left, getInsets().top,
                Game.screenWidth * SCALE, Game.screenHeight * SCALE, null);
    }

    public void update(Graphics g) {
        paint(g);
    }

    /** Opens the window and runs the frames until it is closed. */
    public void run() {
        setVisible(true);
        // The screen fills the window inside its borders, which are known once it is shown.
        setSize(Game.screenWidth * SCALE + getInsets().left + getInsets().right,
                Game.screenHeight * SCALE + getInsets().top + getInsets().bottom);
        new javax.swing.Timer(Input.FRAME_MS, e -> {
            Input.latch();
            Game.frame();
            repaint();
        }).start();
    }
}
