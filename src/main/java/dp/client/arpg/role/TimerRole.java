/*
 * A countdown standing on a cell: it shows the seconds it has left and leaves the map when they
 * run out, so a script can wait for it with the "role absent" condition. Type 10: it cannot be
 * attacked or knocked down.
 */
package dp.client.arpg.role;

import game.client.arpg.Actor;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;

import javax.microedition.lcdui.Graphics;

public final class TimerRole extends Actor {
    long endTime;

    public TimerRole(byte roleId, byte tileX, byte tileY, byte seconds) {
        super(roleId, (byte) 0, (byte) 10, "");
        setPosition(tileX, tileY);
        endTime = System.currentTimeMillis() + seconds * 1000L;
    }

    public final void update(int input) {
        if (System.currentTimeMillis() >= endTime) {
            GameState.removeRole(this);
        }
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
        long left = (endTime - System.currentTimeMillis() + 999) / 1000;
        GameState.drawText(String.valueOf(left < 0 ? 0 : left), ArpgImages.keyNumImage,
                pixelX - GameState.cameraX, pixelY - GameState.cameraY + 12, 9, 11, 33, g);
        if (linkedActor != null)
            linkedActor.draw(g);
    }
}
