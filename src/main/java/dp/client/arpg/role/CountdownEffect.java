package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import game.client.arpg.TileMap;
import javax.microedition.lcdui.Graphics;

public final class CountdownEffect {

    Actor owner;

    /** Countdown length in seconds. */
    int displaceTime;

    Frame displaceEffect;
    int pixelX;
    int pixelY;

    byte frame;
    int intervalMillis;// millis
    public int gridX;
    public int gridY;
    public long startTime;
    int displacement;
    int lastDisplacement;
    String timerText;

    boolean finishing;
    long lastTriggerTime;

    public CountdownEffect(
        Actor   user,
        Frame sprite,
        int   x,
        int   y,
        int   animationSpeedMillis,
        boolean loop,
        boolean showClockEffect,
        int time) {
        owner = user;
        displaceEffect = sprite;
        setGridCell(x, y);
        intervalMillis = animationSpeedMillis;
        if (displaceEffect != null) {
            displaceEffect.loopable = loop;
        }
        this.needsTimer = showClockEffect;
        this.displaceTime = time;
    }

    // set grid cell and its pixel coordinates
    private void setGridCell(int x, int y) {
        gridX = x;
        gridY = y;
        pixelX = gridX * 12 + 12 / 2;
        pixelY = gridY * 12;
    }

    // advance animation and countdown
    public final void update() {
        if (finishing) {
            // play the finishing animation once
            if (frame < displaceEffect.frameCount) {
                if (isIntervalElapsed(intervalMillis)) {
                    ++frame;
                }
            }
            return;
        }
        // get the current frame
        if (isIntervalElapsed(intervalMillis)) {
            frame = ++frame >= displaceEffect.frameCount ? 0 : frame;
        }
        // update remaining time
        long millis = System.currentTimeMillis();
        this.displacement = displaceTime - (int) ((millis - startTime) / 1000L);
        // convert to text once
        if (lastDisplacement != displacement) {
            timerText = "" + displacement;
            lastDisplacement = displacement;
        }
    }

    public final boolean isFinished() {
        if (finishing) {
            // has finished the finishing animation?
            if (frame >= displaceEffect.frameCount) {
                finishing = false;
                return true;
            }
            return false;
        }
        // finishes when the countdown ends
        if (displacement < 0) {
            return true;
        }
        // check for actors in the current frame's hit box
        this.tryAttackTarget();
        return false;
    }

    // rendering
    public final void draw(Graphics g) {
        // compute screen positions from pixel
        int camPosX = pixelX - GameState.cameraX;
        int camPosY = pixelY - GameState.cameraY;
        if (needsTimer) {
            GameState.drawText(timerText, ArpgImages.keyNumImage, camPosX, camPosY - 36, 9, 11, 33, g);
        }
        if (finishing) {
            displaceEffect.drawFrame(frame, camPosX, camPosY - 12, g);
            return;
        }
        displaceEffect.drawFrame(frame, camPosX, camPosY + 12 + 4, g);
    }
    boolean needsTimer;

    // Catches the first idle, catchable actor of type 2 inside the frame's hit box
    private boolean tryAttackTarget() {
        byte hBoxX = displaceEffect.frameInfo[frame][0];
        byte xOffset = displaceEffect.frameInfo[frame][1];
        byte hBoxY = displaceEffect.frameInfo[frame][2];
        byte yOffset = displaceEffect.frameInfo[frame][3];
        // Frame without attack area
        if (hBoxX == 0 && xOffset == 0 && hBoxY == 0 && yOffset == 0) {
            return false;
        }
        // Determine which tiles are touched by the hit box
        int tileLeft = ((hBoxX < 0 ? hBoxX - 6 : hBoxX + 6) + pixelX) / 12;
        int tileRight = ((xOffset < 0 ? xOffset - 6 : xOffset + 6) + pixelX) / 12;
        int tileTop = ((hBoxY <= 0 ? hBoxY : hBoxY + 12) + pixelY) / 12;
        int tileBottom = ((yOffset <= 0 ? yOffset : yOffset + 12) + pixelY) / 12;
        for (int y = tileTop; y <= tileBottom && y < TileMap.mapRows << 1; y++) {
            if (y >= 0) {
                int x = tileLeft;
                while (x <= tileRight && x < TileMap.mapCols << 1) {
                    Actor movingActor;
                    if (x < 0 || (movingActor = GameState.tileGrid[y][x]) == null || movingActor == owner
                            || movingActor.type != 2 || movingActor.state == 5
                            || movingActor.state != 0 || !movingActor.catchable) {
                        x++;
                        continue;
                    }
                    movingActor.corpseAnim = RoleData.deathEffect;
                    movingActor.corpseFrame = 0;
                    movingActor.state = 5;
                    movingActor.catchable = false;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIntervalElapsed(int elapsed) {
        long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) - lastTriggerTime > elapsed) {
            lastTriggerTime = currentTimeMillis;
            return true;
        }
        return false;
    }

    // Manually release references for quick GC
    public final void clearReferences() {
        displaceEffect = null;
        owner = null;
    }

}
