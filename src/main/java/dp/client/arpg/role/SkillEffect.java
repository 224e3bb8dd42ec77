/*
 * Runs one skill effect in world pixels, and type picks its behaviour. Type 0 travels and is drawn
 * as a red dot, type 1 does nothing each tick, type 2 is an animation whose current frame box
 * strikes actors on GameState.tileGrid, and type 3 is a projectile that can hit its target. A
 * constructor sets the start, the per-tick step and the step count. After that, each game tick
 * calls update to animate and move, checkHit to detect a hit, isFinished to decide removal, and
 * draw to render relative to the camera. For type 2, finish() together with setFinishAnimation
 * adds a closing phase that plays a second animation at a fixed spot and then waits finishDuration
 * ms.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameState;
import game.client.arpg.SkillData;
import game.client.arpg.TileMap;
import app.client.util.MathUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillEffect {
    boolean hit;
    public Actor owner;
    public Actor target;
    int originX;
    int originY;
    int targetX;
    int targetY;
    int stepX;
    int stepY;
    int posX;
    int posY;
    int speed;
    int direction;
    int steps;
    int elapsed;
    public int type;
    Image image;
    Frame animation;
    SkillData hitGroup;
    int interval = 0;
    boolean multiHit;
    boolean ignoresWalls;
    boolean blocked;
    boolean stopCheck;
    int waitFrames;
    boolean loopCheck;
    int loopCount;
    int hitCount;
    int lastFrame = -1;
    int frameCount;
    public int aimRow;
    int aimCol;
    byte frameIndex = 0;
    byte targetFrame = -1;
    boolean followOwner;
    int followOffsetX;
    int followOffsetY;
    Frame finishAnimation;
    int finishFrame;
    int finishX;
    int finishY;
    long finishDuration;
    long finishStart = -1L;
    public boolean finished;
    public long stopDuration = 0L;
    public long stopStart = 0L;
    public boolean timedStop;
    long lastTick;

    /**
     * Constructor for moving effects. The speed is forced positive and at least 1. Its steps value
     * is rescaled as 12/speed*steps in integer maths, so speed 5 with steps 3 gives 2*3 = 6 ticks,
     * and any speed above 12 gives 0.
     */
    public SkillEffect(int startX, int startY, int type, Actor owner, Actor target, Frame animation, boolean loop, int speed, int steps, int interval, int direction, SkillData hitGroup, boolean multiHit, boolean ignoresWalls, boolean blocked) {
        this.speed=speed;
        this.interval = interval;
        this.animation = animation;
        if(this.animation!=null){
        this.animation.frame = 0;
        this.animation.loopable = loop;
        }
        originX=startX;
        this.originY = startY;
        posX=startX;
        posY = startY;
        this.type = type;
        this.hitGroup = hitGroup;
        this.owner = owner;
        this.target = target;
        this.multiHit = multiHit;
        this.ignoresWalls = ignoresWalls;
        this.blocked = blocked;
        if (this.speed < 0) {
            this.speed = -this.speed;
        }
        if (this.speed == 0) {
            this.speed = 1;
        }
        this.steps = 12 / this.speed * steps;
        this.direction = direction;
        // A type 3 effect always heads in one of the four axis directions toward its target, so
        // target must not be null here.
        if (type == 3) {
            this.direction = getDirection(startX, startY, target.pixelX, target.pixelY);
        }
        // Owners of any type other than 2, 7 and 3 move speed pixels per tick along a fixed
        // direction: 0 to 3 are the axes and 4 to 7 are the diagonals. Any other direction leaves
        // the step at zero.
        if ((owner.type != 2) && (owner.type != 7) && (owner.type != 3)) {
            switch (this.direction) {
                case 0:
                    stepY = (-this.speed);
                    return;
                case 1:
                    stepY = this.speed;
                    return;
                case 2:
                    stepX = (-this.speed);
                    return;
                case 3:
                    stepX = this.speed;
                    return;
                case 4:
                    stepX = (-this.speed);
                    stepY = (-this.speed);
                    return;
                case 5:
                    stepX = (-this.speed);
                    stepY = this.speed;
                    return;
                case 6:
                    stepX = this.speed;
                    stepY = (-this.speed);
                    return;
                case 7:
                    stepX = this.speed;
                    stepY = this.speed;
                    return;
            }
            return;
        }
        // Owner types 2, 7 and 3 instead aim at the target's pixel position, so target must not be
        // null.
        targetX = target.pixelX;
        targetY = target.pixelY;
        initPath();
        // This tests the steps argument, not the rescaled field. With no steps requested, the
        // effect stays in place for a single tick.
        if (steps <= 0) {
            stepY=stepX = 0;
            this.steps = 1;
        }
    }

    /**
     * Constructor for effects that stay in place or follow their owner. It sets no speed, so steps
     * stays 0 and update only animates. The loopCheck argument is used only for the start shift
     * below, and the field stays false until setLoopCheck is called.
     */
    public SkillEffect(int startX, int startY, int type, Actor owner, Actor target, Frame animation, boolean loop, int interval, int direction, SkillData hitGroup, boolean multiHit, boolean ignoresWalls, boolean loopCheck, boolean followOwner) {
        this.followOwner = followOwner;
        this.interval = interval;
        this.animation = animation;
        if(this.animation!=null){
        this.animation.frame = 0;
        this.animation.loopable = loop;
        }
        originX=startX;
        this.originY = startY;
        posX=startX;
        posY = startY;
        this.type = type;
        this.hitGroup = hitGroup;
        this.owner = owner;
        this.target = target;
        this.multiHit = multiHit;
        this.ignoresWalls = ignoresWalls;
        this.direction = direction;
        // When the owner can step that way, the effect starts one 12 px tile ahead in directions 0
        // to 3.
        if (loopCheck && GameState.canStep(owner.tileX, owner.tileY, direction, false, false)) {
            switch (direction) {
                case 0:
                    posY -= 12;
                    break;
                case 1:
                    posY += 12;
                    break;
                case 2:
                    posX -= 12;
                    break;
                case 3:
                    posX += 12;
                    break;
            }
        }
        this.lastFrame = -1;
        this.frameCount = 0;
    }
    final void setBlocked(boolean blocked, int waitFrames) {
        this.blocked = blocked;
        this.waitFrames = waitFrames;
    }

    final void setLoopCheck(boolean check, int count) {
        loopCheck = check;
        loopCount = count;
    }

    final void setAimPoint(int row, int col) {
        aimRow = row;
        aimCol = col;
    }

    final void setFollowOffset(int x, int y) {
        followOffsetX = x;
        followOffsetY = y;
    }

    final void setFinishAnimation(Frame frame, long duration, int x, int y) {
        finishAnimation = frame;
        finishDuration = duration;
        finishFrame = 0;
        finishStart = -1L;
        finishX = x;
        finishY = y;
    }

    final void finish() {
        finished = true;
    }

    final void setTimedStop(long duration) {
        stopDuration = duration;
        stopStart = System.currentTimeMillis();
    }

    /**
     * Splits the straight line from origin to target into whole steps. Starting at (0,0) with a
     * target at (30,40) and speed 5, the distance is 50, so steps = 10 with a step of (3,4).
     * Doubling steps then carries the effect to (60,80), twice the distance. If the distance is
     * below speed, steps is 0 and the step stays zero.
     */
    private void initPath() {
        int dist;
        if (originY == targetY) {
            dist = Math.abs(originX - targetX);
        } else {
            dist = (int) MathUtil.sqrt((long) (((originX - targetX) * (originX - targetX)) + ((originY - targetY) * (originY - targetY))));
        }
        // The shift left and right by 10 cancel out, so this equals dist/speed as long as dist<<10
        // does not overflow.
        steps = ((dist << 10) / speed) >> 10;
        if (steps != 0) {
            stepX = (targetX - originX) / steps;
            stepY = (targetY - originY) / steps;
            steps <<= 1;
        }
    }

    /**
     * Returns true only on the tick a hit first happens, because the hit flag latches. For
     * multiHit type 2 effects, update clears that flag on each animation tick.
     */
    public final boolean checkHit() {
        switch (type) {
            case 0:
            case 3:
                if (target == null) {
                    return false;
                }
                // A hit needs the effect within 16 px of the target horizontally and less than one
                // tile width vertically.
                if (!this.hit && (Math.abs(this.posX - target.pixelX) < 16) && (Math.abs(this.posY - target.pixelY) < TileMap.tileWidth)) {
                    hit = true;
                    return true;
                }
                break;
            case 2:
                if (!this.hit && checkCollision(this.blocked, this.stopCheck, this.loopCheck)) {
                    this.hit = true;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 通过起始位置和目标位置来确定方向 0上,1下,2左,3右
     *
     * @param x0 起始的X像素位置
     * @param y0 起始的Y的像素位置
     * @param x 目标X的像素位置
     * @param y 目标Y的像素位置
     * @return 0~3分别表示上、下、左、右
     */
    static int getDirection(int x0, int y0, int x, int y) {
        int dx = Math.abs(x0 - x);
        int dy = Math.abs(y0 - y);
        int offsetx = x - x0;
        int offsety = y - y0;
        if (offsetx < 0 && offsety < 0) //左上方向
        {
            // Inside a diagonal quadrant, the horizontal direction wins when twice dy is at most
            // dx. A move of (-10,-4) gives left, since 8 <= 10, while (-10,-6) gives up, since 12
            // > 10.
            if (dy << 1 <= dx) {
                return 2;
            } else {
                return 0;
            }
        }
        if (offsetx > 0 && offsety < 0) //右上方向
        {
            if (dy << 1 <= dx) {
                return 3;
            } else {
                return 0;
            }
        }
        if (offsetx < 0 && offsety > 0) //左下方向
        {
            if (dy << 1 <= dx) {
                return 2;
            } else {
                return 1;
            }
        }
        if (offsetx > 0 && offsety > 0) //右下方向
        {
            if (dy << 1 <= dx) {
                return 3;
            } else {
                return 1;
            }
        }
        if (offsetx == 0) //上下方向
        {
            if (y <= y0) {
                return 0;
            } else {
                return 1;
            }
        }
        if (offsety == 0) //左右方向
        {
            if (x <= x0) {
                return 2;
            } else {
                return 3;
            }
        }
        return 0;
    }

    public final void release() {
        if (animation != null) {
            animation = null;
        }
        if (hitGroup != null) {
            hitGroup = null;
        }
        if (image != null) {
            image = null;
        }
        target = null;
        owner = null;
    }

    /**
     * Type 0 ends once elapsed passes steps+1, and type 1 never ends here. Type 2 is held alive
     * during its finish phase; when stationary it ends after the last animation frame, and
     * otherwise it ends on the step count. Type 3 also ends on its first hit unless multiHit is
     * set.
     */
    public final boolean isFinished() {
        switch (type) {
            case 0:
                if (elapsed > steps + 1) {
                    return true;
                }
                break;
            case 1:
                break;
            case 2:
                if (this.finished) {
                    return false;
                }
                if (steps == 0) {
                    if (frameIndex >= animation.frameCount) {
                        return true;
                    }
                } else if (elapsed > steps + 1) {
                    return true;
                }
                break;
            case 3:
                if (!multiHit && hit) {
                    return true;
                }
                if (elapsed > steps + 1) {
                    return true;
                }
                break;
        }
        return false;
    }
 /**
  * Unlike HeadTag's check, an equal time passes here, so an interval of 0 lets every call through.
  */
 private boolean timeReady(long delay) {
        long now;
        if (((now = System.currentTimeMillis()) - lastTick)>= delay) {
            lastTick = now;
            return true;
        }
        return false;
    }
    public final void update() {
        if (type == 2) {
            // A following effect is pinned to the owner's pixel position plus the offset on every
            // call, whether or not the timer fires.
            if ((followOwner) && (owner != null)) {
                posX = (owner.pixelX + followOffsetX);
                posY = (owner.pixelY + followOffsetY);
            }
            if (timeReady(interval)) {
                // Finish phase: the finish animation advances one frame per interval. After the
                // last frame, the first tick records the time, and once finishDuration ms have
                // passed, finished is cleared so that isFinished's normal checks apply again.
                if (finished) {
                    if (finishAnimation == null || finishFrame >= finishAnimation.frameCount) {
                        if (finishStart == -1L) {
                            finishStart = System.currentTimeMillis();
                        } else {
                            long now = System.currentTimeMillis();
                            if (now - finishStart > finishDuration) {
                                finished = false;
                            }
                        }
                    } else {
                        finishFrame += 1;
                    }
                    return;
                }
                // Stationary effects count frames without wrapping so that isFinished can see the
                // end, while moving ones loop their animation.
                if (steps == 0) {
                    frameIndex += 1;
                } else if (++frameIndex >= animation.frameCount) {
                    frameIndex = 0;
                }
                if (multiHit) {
                    hit = false;
                }
            }
            if (steps == 0) {
                return;
            }
        }
        // Movement runs for at most steps+1 ticks.
        if (++elapsed <= steps + 1) {
            if (ignoresWalls) {
                posX += stepX;
                posY += stepY;
            } else {
                // The probe point sits half a tile from the next position, on the side opposite
                // the direction of travel.
                int tileX = 0;
                int tileY = 0;
                switch (direction) {
                    case 0:
                        tileY = TileMap.halfTile;
                        break;
                    case 1:
                        tileY = -TileMap.halfTile;
                        break;
                    case 2:
                        tileX = TileMap.halfTile;
                        break;
                    case 3:
                        tileX = -TileMap.halfTile;
                        break;
                }
                switch (type) {
                    case 0:
                        posX += stepX;
                        posY += stepY;
                        break;
                    case 1:
                        break;
                    case 2:
                    case 3:
                        if (GameState.canStep((posX + stepX + tileX) / TileMap.tileWidth, (posY + stepY + tileY) / TileMap.tileHeight, direction, true, false)) {
                            posX += stepX;
                            posY += stepY;
                        } else {
                            // When the next tile is blocked, elapsed is set to steps+1. This stops
                            // movement, and the next update's increment pushes elapsed past
                            // steps+1, which ends the effect.
                            elapsed = steps + 1;
                        }
                        break;
                }
            }
        }
    }

    public final void draw(Graphics g) {
        // World positions become screen positions by subtracting the camera.
        int drawX = posX - GameState.cameraX;
        int drawY = posY - GameState.cameraY;

        switch (type) {
            default:
            case 1:
                break;

            case 0:
                drawPoint(g, drawX, drawY);
                break;

            case 2:
                // During the finish phase, only the finish animation is drawn, at its own world
                // point, and once it has played out nothing is drawn.
                if (finished && finishAnimation != null && finishFrame < finishAnimation.frameCount) {
                    finishAnimation.drawFrame((byte) finishFrame, finishX - GameState.cameraX, finishY - GameState.cameraY, g);
                    return;
                }
                if (finished) {
                    return;
                }
                if (animation != null) {
                    animation.drawFrame(frameIndex, drawX, drawY, g);
                }
        }
    }

    /**
     * Draws a 3x3 red square with a white centre pixel.
     */
    private static void drawPoint(Graphics g, int x, int y) {
        g.setColor(0xFF0000);
        g.fillRect(x - 1, y - 1, 3, 3);
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x, y);
    }
 
    /**
     * The current frame's frameInfo row gives the box edges relative to the effect as left, right,
     * top and bottom. A frame whose four values are all zero has no hit box. A multiHit effect
     * strikes at most once per distinct frame, which lastFrame tracks. The blocked and loopCheck
     * values passed to attack are recomputed locally: a limit of -1 keeps them always on, and
     * otherwise they turn on only once frameCount reaches waitFrames or hitCount reaches
     * loopCount.
     */
    private boolean checkCollision(boolean blocked, boolean stopCheck, boolean loopCheck) {
        byte left = animation.frameInfo[frameIndex][0];
        byte right = animation.frameInfo[frameIndex][1];
        byte top = animation.frameInfo[frameIndex][2];
        byte bottom = animation.frameInfo[frameIndex][3];
        if ((left != 0) || (right != 0) || (top != 0) || (bottom != 0)) {
            if (!hit && (!multiHit || (lastFrame != frameIndex))) {
                lastFrame = frameIndex;
                frameCount += 1;
                hitCount += 1;
                if (blocked) {
                    blocked = false;
                    if (waitFrames == -1) {
                        blocked = true;
                    } else if (frameCount >= waitFrames) {
                        blocked = true;
                    }
                }
                if (loopCheck) {
                    loopCheck = false;
                    if (loopCount == -1) {
                        loopCheck = true;
                    } else if (hitCount >= loopCount) {
                        loopCheck = true;
                    }
                }

                // hit box edges as grid cells of 12 pixels
                int l = (((left < 0) ? (left - 6) : (left + 6)) + posX) / 12;
                // For example, with posX 100, left -20 and right 20, the columns are l =
                // (-26+100)/12 = 6 and r = (26+100)/12 = 10. With posY 60, top -30 and bottom 0,
                // the rows are t = 2 and b = 6.
                int r = (((right < 0) ? (right - 6) : (right + 6)) + posX) / 12;
                int t = (((top < 0) ? top : (top + 12)) + posY) / 12;
                int b = (((bottom < 0) ? bottom : (bottom + 12)) + posY) / 12;
                boolean struck = false;
                // Rows and columns run only up to twice the map size. Integer division rounds
                // negative values toward zero, which is why each index is also checked for >= 0.
                for (int y = t; (y <= b) && (y < TileMap.mapRows << 1); y++) {
                    if (y >= 0) {
                        for (int x = l; (x <= r) && (x < TileMap.mapCols << 1); x++) {
                            Actor victim;
                            // A cell's actor is eligible when it is not the owner and has a
                            // different type. Owners of types 3, 2 and 7 also never strike one
                            // another or type 11.
                            if ((x >= 0) && ((victim = GameState.tileGrid[y][x]) != null) && (victim != owner) && (victim.type != owner.type) && (((owner.type != 3) || ((victim.type != 2) && (victim.type != 7) && (victim.type != 11))) && ((owner.type != 2) || ((victim.type != 3) && (victim.type != 7) && (victim.type != 11))) && ((owner.type != 7) || ((victim.type != 3) && (victim.type != 2) && (victim.type != 11))))) {
                                struck = false;
                                // These victim types take the skill's hit group. A type 0 victim
                                // is struck only when the target is also type 0, and then with no
                                // hit group.
                                if ((victim.type == 2) || (victim.type == 3) || (victim.type == 7) || (victim.type == 6)||(victim.type == 11)) {
                                    struck = victim.attack(owner, GameState.directionTo(victim, owner), hitGroup, blocked, stopCheck, loopCheck);
                                } else if ((target != null) && (target.type == victim.type) && (victim.type == 0)) {
                                    if ((owner.category == 21) || (owner.category == 22)) {
                                        // Owners of categories 21 and 22 aim from the target's
                                        // tile toward the stored aim point, passing the column
                                        // before the row.
                                        struck = victim.attack(owner, GameState.directionBetween(target.tileX, target.tileY, aimCol, aimRow), null, blocked, stopCheck, loopCheck);
                                    } else {
                                        struck = victim.attack(owner, GameState.directionTo(target, owner), null, blocked, stopCheck, loopCheck);
                                    }
                                }
                                if (struck) {
                                    // Owners of categories 23 and 24 restart their effectLaser and
                                    // show it as a bubble 24 px above a struck type 0 victim.
                                    if (((owner.category == 23) || (owner.category == 24)) && (victim.type == 0)) {
                                        ((MonsterRole) owner).effectLaser.frame = 0;
                                        victim.setBubble(((MonsterRole) owner).effectLaser, victim.pixelX, victim.pixelY - 24, 90, false);
                                        victim.hasBubble = true;
                                    }
                                    GameState.setHover(victim, false);
                                    // A single-hit effect returns on its first strike. A multiHit
                                    // effect keeps striking every eligible cell and then returns
                                    // false.
                                    if (!multiHit) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
