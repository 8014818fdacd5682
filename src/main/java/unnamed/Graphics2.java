/*
 * Wraps a MIDP Graphics so callers draw in a half-size coordinate space. Every position and size
 * passed in is doubled with a left shift before it reaches the real Graphics, and clip queries are
 * halved on the way back. Colors and arc angles pass through unchanged. Images are placed at
 * doubled positions but drawn at their own size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Graphics2 {

    public final Graphics g;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public void fillRect(int x, int y, int width, int height) {
        // Width and height are doubled as well, so the far edge lands at the doubled far
        // coordinate; (3, 4, 5, 6) becomes (6, 8, 10, 12).
        g.fillRect(x << 1, y << 1, width << 1, height << 1);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x << 1, y << 1, width << 1, height << 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 << 1, y1 << 1, x2 << 1, y2 << 1);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x << 1, y << 1, width << 1, height << 1, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x << 1, y << 1, width << 1, height << 1, startAngle, arcAngle);
    }

    public void drawImage(CachedImage image, int x, int y, int anchor) {
        g.drawImage(image.image, x << 1, y << 1, anchor);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x << 1, y << 1, width << 1, height << 1);
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x << 1, y << 1, width << 1, height << 1);
    }

    /**
     * Narrows the clip to the area before filling, so later drawing also stays inside it until
     * setClip resets the clip.
     */
    public void fillArea(int x, int y, int width, int height) {
        clipRect(x, y, width, height);
        fillRect(x, y, width, height);
    }

    public int getClipX() {
        // The arithmetic shift rounds odd device values down (7 becomes 3), so a clip set directly
        // in device pixels may not round-trip exactly.
        return g.getClipX() >> 1;
    }

    public int getClipY() {
        return g.getClipY() >> 1;
    }

    public int getClipWidth() {
        return g.getClipWidth() >> 1;
    }

    public int getClipHeight() {
        return g.getClipHeight() >> 1;
    }
}
