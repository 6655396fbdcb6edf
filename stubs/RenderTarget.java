package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the phone's drawing surface: draws onto a java.awt image
 * (the screen buffer that the device window shows, or an image in a test).
 */
public class RenderTarget {

    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;

    private final BufferedImage image;
    private final Graphics2D g;
    private int clipX, clipY, clipW, clipH;

    public RenderTarget(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        setClip(0, 0, width, height);
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipW = w; clipH = h;
        g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public int stringWidth(String s) {
        return g.getFontMetrics().stringWidth(s);
    }

    public int fontHeight() {
        return g.getFontMetrics().getHeight();
    }

    /** Text placed by an anchor made of HCENTER/LEFT/RIGHT and TOP/VCENTER/BOTTOM bits. */
    public void drawString(String s, int x, int y, int anchor) {
        int w = stringWidth(s);
        if ((anchor & HCENTER) != 0) x -= w / 2;
        else if ((anchor & RIGHT) != 0) x -= w;
        int ascent = g.getFontMetrics().getAscent();
        if ((anchor & BOTTOM) != 0) y -= g.getFontMetrics().getDescent();
        else if ((anchor & VCENTER) != 0) y += ascent / 2;
        else y += ascent;
        g.drawString(s, x, y);
    }

    /** Copies w x h ARGB pixels; with alpha set, pixels whose alpha byte is 0 are skipped. */
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        for (int j = 0; j < h; j++) {
            int py = y + j;
            if (py < clipY || py >= clipY + clipH) continue;
            for (int i = 0; i < w; i++) {
                int px = x + i;
                if (px < clipX || px >= clipX + clipW) continue;
                int c = argb[offset + j * scan + i];
                // Partly transparent pixels are written opaque, unlike MIDP, which blends them.
                if (alpha && (c >>> 24) == 0) continue;
                image.setRGB(px, py, c);
            }
        }
    }

    /** The pixel's 0xRRGGBB. */
    public int getPixel(int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
