/*
 * A text shown on the map at a cell, wrapped to a width given in half cells (12 pixels) and drawn
 * in an 8-bit RRRGGGBB colour. Type 8: it can be walked through and has no shadow.
 */
package dp.client.arpg.role;

import dp.client.ImageLoader;
import game.client.arpg.Actor;
import game.client.arpg.GameState;

import javax.microedition.lcdui.Graphics;

public final class TextRole extends Actor {
    String[] lines;
    int rgb;

    public TextRole(byte roleId, byte tileX, byte tileY, byte width, byte color, String text) {
        super(roleId, (byte) 0, (byte) 8, text);
        setPosition(tileX, tileY);
        lines = ImageLoader.wrapText(text, width * 12);
        int c = color & 0xFF;
        rgb = ((c >> 5) * 255 / 7) << 16 | (((c >> 2) & 7) * 255 / 7) << 8 | (c & 3) * 255 / 3;
    }

    public final void update(int input) {
    }

    public final void playAction(int direction) {
    }

    public final void setPosition(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        pixelX = (tileX * 12) + 6;
        pixelY = tileY * 12;
    }

    public final void think() {
    }

    public final void draw(Graphics g) {
        int x = pixelX - GameState.cameraX;
        int y = pixelY - GameState.cameraY + 12 - lines.length * ImageLoader.fontHeight;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        for (int i = 0; i < lines.length; i++) {
            ImageLoader.drawText(lines[i], x, y, rgb, 0, Graphics.HCENTER | Graphics.TOP, g);
            y += ImageLoader.fontHeight;
        }
        if (linkedActor != null)
            linkedActor.draw(g);
    }
}
