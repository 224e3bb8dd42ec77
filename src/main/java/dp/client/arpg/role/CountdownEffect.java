/*
 * Runs a timed, animated effect on one grid cell. It counts down whole seconds from startTime and
 * loops its sprite animation. While the count lasts, it turns the first eligible actor touched by
 * the current frame's hit box into state 5 with a death animation. update advances the animation
 * and the remaining seconds; isFinished reports the end and, while the countdown runs, also does
 * the catch check; draw renders at camera-relative positions. update and isFinished share the
 * frame, displacement and finishing fields, and both animation branches share one throttle
 * timestamp.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import game.client.arpg.TileMap;
import javax.microedition.lcdui.Graphics;

public final class CountdownEffect {

    /**
     * Excluded from catching, so the effect never converts the actor that placed it.
     */
    Actor owner;

    /** Countdown length in seconds. */
    int displaceTime;

    Frame displaceEffect;
    int pixelX;
    int pixelY;

    byte frame;
    /**
     * Minimum gap between animation frame steps; a step happens only when strictly more than this
     * many milliseconds have passed.
     */
    int intervalMillis;// millis
    public int gridX;
    public int gridY;
    public long startTime;
    /**
     * Seconds left: displaceTime minus whole elapsed seconds; goes negative once the countdown has
     * run out.
     */
    int displacement;
    /**
     * Starts at 0, so timerText is first built once the remaining count differs from 0.
     */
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
        // startTime is not set here and needs a value before the first update, since the count is
        // measured from it.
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
        // Pixel x is the horizontal centre of the 12-pixel cell and pixel y its top edge: cell (3,
        // 2) gives (42, 24).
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
            // Wraps after the last frame: with 6 frames the index runs 0 to 5 and back to 0.
            frame = ++frame >= displaceEffect.frameCount ? 0 : frame;
        }
        // update remaining time
        long millis = System.currentTimeMillis();
        // Integer division drops partial seconds: with displaceTime 10 and 3.5 s elapsed this
        // gives 7.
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
        this.tryCatchActor();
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
    private boolean tryCatchActor() {
        // frameInfo holds each frame's hit box edges as pixel offsets from the effect's position.
        byte left = displaceEffect.frameInfo[frame][0];
        byte right = displaceEffect.frameInfo[frame][1];
        byte top = displaceEffect.frameInfo[frame][2];
        byte bottom = displaceEffect.frameInfo[frame][3];
        // Frame without attack area
        if (left == 0 && right == 0 && top == 0 && bottom == 0) {
            return false;
        }
        // Determine which tiles are touched by the hit box
        int tileLeft = ((left < 0 ? left - 6 : left + 6) + pixelX) / 12;
        int tileRight = ((right < 0 ? right - 6 : right + 6) + pixelX) / 12;
        int tileTop = ((top <= 0 ? top : top + 12) + pixelY) / 12;
        int tileBottom = ((bottom <= 0 ? bottom : bottom + 12) + pixelY) / 12;
        // The occupancy grid has twice as many rows and columns as the tile map, hence the shift;
        // negative rows and columns are skipped.
        for (int y = tileTop; y <= tileBottom && y < TileMap.mapRows << 1; y++) {
            if (y >= 0) {
                int x = tileLeft;
                while (x <= tileRight && x < TileMap.mapCols << 1) {
                    Actor victim;
                    if (x < 0 || (victim = GameState.tileGrid[y][x]) == null || victim == owner
                            || victim.type != 2 || victim.state == 5
                            || victim.state != 0 || !victim.catchable) {
                        x++;
                        continue;
                    }
                    // Only the first matching actor is caught; clearing catchable keeps it from
                    // being caught again.
                    victim.corpseAnim = RoleData.deathEffect;
                    victim.corpseFrame = 0;
                    victim.state = 5;
                    victim.catchable = false;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIntervalElapsed(int elapsed) {
        long currentTimeMillis;
        // One timestamp serves both animation branches of update, so each true result restarts the
        // wait.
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
