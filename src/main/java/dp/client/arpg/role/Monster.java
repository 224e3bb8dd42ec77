/*
 * Drives one AI-controlled enemy actor: it parses its stats from a string array, shares or loads
 * its sprite sets, and runs a timed state machine from update each frame. In the idle state it
 * looks for a target in rings around itself, starts a cooled-down attack when one is found, and
 * otherwise paths toward a free spot beside the player. Attack frames are advanced on a fixed
 * interval, and each frame's hit box strikes actors in the shared tile grid. Category 1 monsters
 * also heal nearby group-0 actors on a timer, and draw shows the progress toward the next heal. A
 * countdown bar, ticking once per second, sends the monster into its corpse state and finally off
 * the grid.
 */
package dp.client.arpg.role;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster
extends game.client.arpg.Actor {
    /**
     * Timestamp used only by cooldownElapsed, which paces the corpse animation in state 5.
     */
    long lastSearchTime;
    String resKey;
    /**
     * Radius in grid cells, checked on each axis separately, used both for sensing the player and
     * for choosing targets.
     */
    byte aggroRange = 12;
    /**
     * Sticky target: pickTarget keeps returning it until state 3 clears it once its hp drops to
     * zero, or state 0 clears it when the monster walks off.
     */
    game.client.arpg.Actor target;
    private game.client.arpg.SkillData attackSkill;
    /**
     * Shared by all monsters and loaded by the first constructor that finds it null; category 1
     * attacks play it as their animation.
     */
    static game.client.Frame effectSprite;
    dp.client.arpg.role.SkillEffect skill;
    /**
     * Milliseconds between heal passes of a category 1 monster; draw also uses it as the divisor
     * for its progress bar.
     */
    long healInterval = 3000L;
    game.client.Frame idleEffect;
    /**
     * Time since the last heal pass, recomputed by healNearbyTiles and read by draw, so the bar is
     * only as fresh as the last update.
     */
    long healElapsed;
    /**
     * Milliseconds per attack frame; tryStartAttack sets it to 120 before state 3 reads it.
     */
    private long actionInterval;
    long currentTime;
    long lastHealTime;
    private long lastCooldownTime;
    /**
     * Half-width of the square scanned for healing: 10 gives a 21 by 21 block of cells centred on
     * the monster.
     */
    int searchRange = 10;

    /**
     * data must hold at least 17 entries: indices 1 to 10 and 14 to 16 are parsed, so a shorter
     * array throws ArrayIndexOutOfBoundsException and a non-numeric entry throws
     * NumberFormatException. The array is nulled by loadStats, so the caller cannot reuse it.
     * resetSprites loads the animations and starts the appear state 48, which then blocks the bar
     * countdown until it finishes.
     */
    public Monster(String resKey, byte type, byte id, byte attr, String[] data, boolean resetSprites) {
        super(type, Byte.parseByte(data[1]), (byte) 5, resKey);
        this.defaultStep = 2;
        if (resetSprites) {
            this.think();
            this.startDeath();
        }
        this.setPosition(id, attr);
        this.loadStats(data);
        // textBuffer is a static buffer shared across the game, so it is emptied before building a
        // key; with type 4 the key becomes "r4". It overwrites the resKey value that was passed to
        // super.
        game.client.arpg.GameState.textBuffer.delete(0, game.client.arpg.GameState.textBuffer.length());
        this.resKey = game.client.arpg.GameState.textBuffer.append("r").append(type).toString();
        if (effectSprite == null) {
            game.client.Frame.loadSprites("ef22", dp.client.arpg.role.RoleData.effectCache);
            effectSprite = (game.client.Frame)dp.client.arpg.role.RoleData.effectCache.get("ef22_0");
        }
        // Fills the countdown bar that update drains by one each second once showingBar is set.
        this.barValue = this.maxBarValue;
        this.initIdleEffect();
    }

    private void initIdleEffect() {
        // Runs at most once per monster, and only for category 1; the sprite is attached as an
        // overlay drawn 4 pixels above the actor.
        if (this.category == 1 && this.idleEffect == null) {
            game.client.Frame.loadSprites("ef35", null);
            this.idleEffect = game.client.Frame.getSprite("ef35_0", false);
            super.setOverlay(this.idleEffect, 0, -4, 200);
            this.showOverlay = true;
        }
    }

    /**
     * Stats are taken from fixed positions: index 1 is category, 2 layer, 3 base max hp, 4 to 10
     * the other stats, and 14 to 16 the three action slots. Entries 11 to 13 are not read.
     */
    private void loadStats(String[] data) {
        this.category = Byte.parseByte(data[1]);
        this.layer = Byte.parseByte(data[2]);
        this.baseMaxHp = Integer.parseInt(data[3]);
        this.baseMaxEnergy = Short.parseShort(data[4]);
        this.attackPower = Short.parseShort(data[5]);
        this.agility = Short.parseShort(data[6]);
        this.defense = Short.parseShort(data[7]);
        this.luck = Short.parseShort(data[8]);
        this.vitality = Short.parseShort(data[9]);
        this.pendingDamage = Short.parseShort(data[10]);
        this.actionSlots = new byte[3];
        this.actionSlots[0] = Byte.parseByte(data[14]);
        this.actionSlots[1] = Byte.parseByte(data[15]);
        this.actionSlots[2] = Byte.parseByte(data[16]);
        // Steps by two and nulls both i and i+1, checking i+1 first so an odd-length array does
        // not index past its end; every entry of the caller's array ends up null.
        int len = data.length;
        for (int i = 0; i < len; i += 2) {
            data[i] = null;
            if (i + 1 >= len) continue;
            data[i + 1] = null;
        }
        // hp and energy are filled only after the base stats are stored, so the maxima they copy
        // come from the values just parsed.
        this.hp = super.getMaxHp();
        this.energy = super.getMaxEnergy();
    }

    /**
     * Box test with Chebyshev distance on grid cells; with exactLine the target must also share
     * the monster's row or column. It always reports false while EventActions is evaluating, which
     * keeps the idle AI from chasing or attacking during those sequences.
     */
    private boolean isInRange(game.client.arpg.Actor target, int rangeX, int rangeY, boolean exactLine) {
        if (game.client.arpg.QuestScript.isEvaluating()) {
            return false;
        }
        int dx = Math.abs(this.tileX - target.tileX);
        int dy = Math.abs(this.tileY - target.tileY);
        if (dx <= rangeX && dy <= rangeY) {
            if (exactLine) {
                return target.tileX == this.tileX || target.tileY == this.tileY;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks rings from radius 1 outward to aggroRange, so the nearest ring holding a valid target
     * wins. For example, an ally two cells away is returned before one five cells away.
     */
    private game.client.arpg.Actor pickTarget() {
        if (this.target != null) {
            return this.target;
        }
        for (int r = 1; r <= this.aggroRange; ++r) {
            game.client.arpg.Actor actor = this.findTargetInRing(r);
            if (actor == null) continue;
            return actor;
        }
        return null;
    }

    /**
     * Scans only the border of the square of the given radius around the monster. The top and
     * bottom rows are walked in full, and every row also checks its left and right edge cells. A
     * cell qualifies when it holds an actor of type 2, 3 or 7 that is not in state 24 or 12 and
     * that lies within aggroRange of the player on both axes. The actor grid is twice the map size
     * in each dimension, hence the shift by one in the bounds.
     */
    private game.client.arpg.Actor findTargetInRing(int ring) {
        if (ring <= 0) {
            return null;
        }
        int startY = this.tileY - ring;
        int endY = this.tileY + ring;
        int startX = this.tileX - ring;
        int endX = this.tileX + ring;
        for (int ty = startY; ty <= endY; ++ty) {
            if (ty < 0 || ty >= game.client.arpg.TileMap.mapRows << 1) continue;
            // Corner cells of the top and bottom rows are checked again by the edge tests below;
            // the repeat only re-tests an actor that was already rejected.
            if (ty == startY || ty == endY) {
                int tx;
                for (tx = startX; tx <= endX; ++tx) {
                    game.client.arpg.Actor actor;
                    if (tx < 0 || tx >= game.client.arpg.TileMap.mapCols << 1 || (actor = game.client.arpg.GameState.tileGrid[ty][tx]) == null || actor.type != 2 && actor.type != 3 && actor.type != 7 || actor.state == 24 || actor.state == 12) continue;
                    int dx = Math.abs(game.client.arpg.GameState.player.tileX - actor.tileX);
                    int dy = Math.abs(game.client.arpg.GameState.player.tileY - actor.tileY);
                    if (dx > this.aggroRange || dy > this.aggroRange) continue;
                    return actor;
                }
            }
            game.client.arpg.Actor actor;
            if (startX >= 0 && (actor = game.client.arpg.GameState.tileGrid[ty][startX]) != null && (actor.type == 2 || actor.type == 3 || actor.type == 7) && actor.state != 24 && actor.state != 12) {
                int dx = Math.abs(game.client.arpg.GameState.player.tileX - actor.tileX);
                int dy = Math.abs(game.client.arpg.GameState.player.tileY - actor.tileY);
                if (dx <= this.aggroRange && dy <= this.aggroRange) {
                    return actor;
                }
            }
            if (endX >= game.client.arpg.TileMap.mapCols << 1 || (actor = game.client.arpg.GameState.tileGrid[ty][endX]) == null || actor.type != 2 && actor.type != 3 && actor.type != 7 || actor.state == 24 || actor.state == 12) continue;
            int dx = Math.abs(game.client.arpg.GameState.player.tileX - actor.tileX);
            int dy = Math.abs(game.client.arpg.GameState.player.tileY - actor.tileY);
            if (dx > this.aggroRange || dy > this.aggroRange) continue;
            return actor;
        }
        return null;
    }

    /**
     * Builds six candidates two columns left and right of (cx, cy), each on rows cy-1 to cy+1,
     * then picks the free one nearest to the monster by squared distance. With the monster at
     * (10,5) and a centre of (4,5), the candidate (6,5) wins with a distance of 16. The result is
     * a row of the shared static tempPositions, so it must be used before anything refills that
     * array.
     */
    private byte[] pickStep(byte cx, byte cy) {
        game.client.arpg.Actor.tempPositions[0][0] = (byte)(cx - 2);
        game.client.arpg.Actor.tempPositions[0][1] = (byte)(cy - 1);
        game.client.arpg.Actor.tempPositions[1][0] = (byte)(cx - 2);
        game.client.arpg.Actor.tempPositions[1][1] = cy;
        game.client.arpg.Actor.tempPositions[2][0] = (byte)(cx - 2);
        game.client.arpg.Actor.tempPositions[2][1] = (byte)(cy + 1);
        game.client.arpg.Actor.tempPositions[3][0] = (byte)(cx + 2);
        game.client.arpg.Actor.tempPositions[3][1] = (byte)(cy - 1);
        game.client.arpg.Actor.tempPositions[4][0] = (byte)(cx + 2);
        game.client.arpg.Actor.tempPositions[4][1] = cy;
        game.client.arpg.Actor.tempPositions[5][0] = (byte)(cx + 2);
        game.client.arpg.Actor.tempPositions[5][1] = (byte)(cy + 1);
        int best = -1;
        int bestDist = 10000;
        for (int i = 0; i < 6; ++i) {
            byte px = game.client.arpg.Actor.tempPositions[i][0];
            byte py = game.client.arpg.Actor.tempPositions[i][1];
            // Rejects the outer border of the grid, cells whose map tile id, at half resolution,
            // is negative, and cells held by another actor unless that actor is of type 6.
            if (px <= 0 || px >= (game.client.arpg.TileMap.mapCols << 1) - 1 || py <= 0 || py >= (game.client.arpg.TileMap.mapRows << 1) - 1 || game.client.arpg.TileMap.tileIds[py >> 1][px >> 1] < 0 || game.client.arpg.GameState.tileGrid[py][px] != null && game.client.arpg.GameState.tileGrid[py][px] != this && game.client.arpg.GameState.tileGrid[py][px].type != 6) continue;
            int dist = (px - this.tileX) * (px - this.tileX) + (py - this.tileY) * (py - this.tileY);
            if (dist >= bestDist) continue;
            bestDist = dist;
            best = i;
        }
        if (best == -1) {
            return game.client.arpg.Actor.NO_POSITION;
        }
        return game.client.arpg.Actor.tempPositions[best];
    }

    /**
     * Plans a new path only when the command queue is empty; while earlier steps are still queued
     * it returns true without replanning. Element 0 of the path is skipped, and each later element
     * becomes a queued walk in the direction from the previous point. An empty path sets
     * frameReset and returns false.
     */
    private boolean moveTowards(byte tx, byte ty) {
        if (tx == this.tileX && ty == this.tileY) {
            return false;
        }
        if (this.commands.isEmpty()) {
            Vector path = game.client.arpg.TileMap.findPath(this.tileX, this.tileY, tx, ty, true);
            int pathLen = path.size();
            if (pathLen > 0) {
                int prevX = this.tileX;
                int prevY = this.tileY;
                for (int i = 1; i < pathLen; ++i) {
                    byte[] step = (byte[])path.elementAt(i);
                    byte dir = game.client.arpg.GameState.directionBetween(prevX, prevY, step[0], step[1]);
                    game.client.arpg.Actor.queueMove(this.defaultStep, dir, false, false, this.commands);
                    prevX = step[0];
                    prevY = step[1];
                }
                return true;
            }
            this.frameReset = true;
            return false;
        }
        return true;
    }

    
    public final void startDeath() {
        this.state = 48;
        this.currentAnim = this.animations[this.facing + 12];
    }

    @Override
    public final void playAction(int facing) {
        this.direction = facing;
        if (this.direction == 2) {
            this.facing = 1;
        } else if (this.direction == 3) {
            this.facing = 0;
        }
        super.setAnimation((byte)0, true);
        this.state = 0;
        this.moving = false;
    }

    /**
     * Every healInterval milliseconds, each group-0 actor in the square around the monster that is
     * below full hp regains one eighth of its maximum, e.g. 10 for a maximum of 80. The player
     * speed is refreshed after each heal.
     */
    private void healNearbyTiles() {
        long now = System.currentTimeMillis();
        this.healElapsed = now - this.lastHealTime;
        if (this.healElapsed > this.healInterval) {
            int size = (this.searchRange << 1) + 1;
            int sy = this.tileY - this.searchRange;
            int ey = sy + size;
            while (sy < ey) {
                if (sy >= 0 && sy < game.client.arpg.TileMap.mapRows << 1) {
                    int sx = this.tileX - this.searchRange;
                    int ex = sx + size;
                    while (sx < ex) {
                        game.client.arpg.Actor actor;
                        if (sx >= 0 && sx < game.client.arpg.TileMap.mapCols << 1 && (actor = game.client.arpg.GameState.tileGrid[sy][sx]) != null && actor.group == 0 && actor.getHp() < actor.getMaxHp()) {
                            actor.heal(actor.getMaxHp() >> 3, true);
                            game.client.arpg.GameState.updatePlayerSpeed();
                        }
                        ++sx;
                    }
                }
                ++sy;
            }
            // The timer restarts only after a pass has run, so passes happen at most once per
            // interval but may run late if update is called slowly.
            this.lastHealTime = now;
        }
    }

    @Override
    public final void draw(Graphics g) {
        if (this.category == 1) {
            int drawX = this.pixelX - game.client.arpg.GameState.cameraX;
            int drawY = this.pixelY - game.client.arpg.GameState.cameraY;
            int barX = drawX - 16;
            int barY = drawY + 12 + 8;
            g.setClip(barX, barY, 32, 2);
            g.setColor(0);
            g.fillRect(barX, barY, 32, 2);
            // Fixed-point ratio: with 1500 of 3000 ms elapsed, (1500 << 9) / 3000 is 256, and
            // shifting right by 4 gives 16 pixels, half the bar. The clip set above caps the drawn
            // width at 32 if the elapsed time overshoots the interval.
            int barFill = (int)((this.healElapsed << 5 << 4) / this.healInterval >> 4);
            g.setColor(26112);
            g.fillRect(barX, barY, barFill, 2);
            g.setColor(10092441);
            g.fillRect(barX, barY, barFill, 1);
        }
        super.draw(g);
    }

    @Override
    public final void update(int input) {
        long now;
        // Once the bar is shown and the appear animation is over, it loses one point per second;
        // at zero the monster switches to corpse state 5 with the shared death effect.
        if (!game.client.arpg.QuestScript.isEvaluating() && this.showingBar && this.state != 48 && (now = System.currentTimeMillis()) - this.timeMark >= 1000L) {
            --this.barValue;
            if (this.barValue <= 0) {
                this.corpseAnim = dp.client.arpg.role.RoleData.deathEffect;
                this.state = 5;
            }
            this.timeMark = now;
        }
        if (this.sliding) {
            super.updateSlide();
        }
        if (this.category == 1) {
            this.healNearbyTiles();
        }
        switch (this.state) {
            default: {
                break;
            }
            case 0: {
                byte[] p;
                // While the player is inside aggroRange, the monster attacks any target it finds.
                // With no target, it only moves if the player is more than 4 cells away on some
                // axis, so it holds still when close. Outside aggroRange it drops its target and
                // heads for a cell beside the player.
                if (!game.client.arpg.QuestScript.isEvaluating() && this.showingBar) {
                    if (this.isInRange(game.client.arpg.GameState.player, this.aggroRange, this.aggroRange, false)) {
                        this.target = this.pickTarget();
                        if (this.target != null) {
                            if (this.tryStartAttack()) {
                                return;
                            }
                        } else if (!this.isInRange(game.client.arpg.GameState.player, 4, 4, false)) {
                            this.target = null;
                            p = this.pickStep((byte)game.client.arpg.GameState.player.tileX, (byte)game.client.arpg.GameState.player.tileY);
                            if (p[0] != -1) {
                                this.moveTowards(p[0], p[1]);
                            }
                        }
                    } else {
                        this.target = null;
                        p = this.pickStep((byte)game.client.arpg.GameState.player.tileX, (byte)game.client.arpg.GameState.player.tileY);
                        if (p[0] != -1) {
                            this.moveTowards(p[0], p[1]);
                        }
                    }
                }
                // Queued moves take priority over pendingCommands. Only when both queues are empty
                // is this monster's event variable consumed or the idle animation advanced.
                if (!this.commands.isEmpty()) {
                    super.runEvent(this.commands);
                    return;
                }
                if (!this.pendingCommands.isEmpty()) {
                    super.runEvent(this.pendingCommands);
                    return;
                }
                if (game.client.arpg.QuestScript.hasVariable(this.resKey)) {
                    game.client.arpg.QuestScript.removeVariable(this.resKey);
                    return;
                }
                if (this.moving) {
                    return;
                }
                if (!this.frameReset) {
                    this.resetAnimation();
                    this.commands.clear();
                    return;
                }
                super.animateSlow();
                return;
            }
            case 1: {
                this.advanceMove();
                break;
            }
            case 32: {
                super.advanceFrame(120L);
                // Waits for the last frame, then returns to idle with moving set.
                if (this.frameIndex < this.currentAnim.frameCount - 1) return;
                this.state = 0;
                this.moving = true;
                break;
            }
            case 12: {
                this.animateFast();
                if (this.frameIndex < this.currentAnim.frameCount - 1) return;
                this.frameIndex = 0;
                this.state = 24;
                this.deathTime = System.currentTimeMillis();
                break;
            }
            case 24: {
                // After 500 ms in state 24, a monster whose hp is exactly zero stays here; any
                // other hp triggers respawn.
                if (System.currentTimeMillis() - this.deathTime < 500L) return;
                if (this.hp == 0) return;
                this.respawn();
                this.alignment = 0;
                break;
            }
            case 48: {
                this.animateFast();
                if (this.frameIndex < this.currentAnim.frameCount - 1) return;
                this.timeMark = System.currentTimeMillis();
                this.playAction(this.direction);
                break;
            }
            case 3: {
                // frameIndex reaching frameCount, one past the last frame, ends the attack. The
                // check comes before hitArea, so frameInfo is never read past its end.
                if (!this.advanceAttackFrame()) {
                    return;
                }
                if (this.frameIndex == this.currentAnim.frameCount) {
                    this.playAction(this.direction);
                    this.state = 0;
                    return;
                }
                if (this.skill != null) {
                    switch (this.category) {
                        case 1: {
                            // For category 1, the skill effect is played on frame 3 only, once per
                            // attack.
                            if (this.frameIndex != 3) break;
                            game.client.arpg.GameState.addEffect(this.skill);
                        }
                    }
                }
                this.hitArea(false, false, false);
                // A target whose hp has dropped to zero or below is released, so pickTarget
                // searches afresh next time.
                if (this.target == null) break;
                if (this.target.getHp() > 0) break;
                this.target = null;
                return;
            }
            case 5: {
                // Corpse frames advance at most once per 90 ms. After the last one, the monster
                // releases its resources and leaves the grid.
                if (this.corpseAnim == null) return;
                if (!this.cooldownElapsed(90)) return;
                if (++this.corpseFrame < this.corpseAnim.frameCount) return;
                this.onDeath();
                game.client.arpg.GameState.removeRole(this);
                break;
            }
            case 16: {
                this.animateFast();
                if (this.frameIndex < this.currentAnim.frameCount - 1) return;
                this.playAction(this.direction);
            }
        }
    }

    /**
     * Returns true at most once per interval and restarts the interval when it does; it shares
     * lastSearchTime with no other caller.
     */
    private boolean cooldownElapsed(int intervalMs) {
        long now;
        if ((now = System.currentTimeMillis()) - this.lastSearchTime > intervalMs) {
            this.lastSearchTime = now;
            return true;
        }
        return false;
    }

    /**
     * Advances one frame each time actionInterval has passed since lastUpdate; with 120 ms, an
     * eight-frame attack takes close to a second.
     */
    private boolean advanceAttackFrame() {
        this.currentTime = System.currentTimeMillis();
        if (this.currentTime - this.lastUpdate >= this.actionInterval) {
            this.lastUpdate = this.currentTime;
            ++this.frameIndex;
            return true;
        }
        return false;
    }

    private void stopAt(byte animId) {
        this.setAnimation(animId, true);
        this.animating = false;
    }

    @Override
    public final void setPosition(byte x, byte y) {
        this.tileX = x;
        this.tileY = y;
        super.pixelX = x * 12 + 6;
        super.pixelY = y * 12;
    }

    /**
     * The current frame's offsets, in pixels, are converted to a range of cells around the
     * monster, and every type 2, 3 or 7 actor in that range is attacked with this monster's move
     * set. An all-zero box means the frame deals no hit.
     */
    private void hitArea(boolean knockDown, boolean pushBack, boolean launch) {
        byte left = this.currentAnim.frameInfo[this.frameIndex][0];
        byte right = this.currentAnim.frameInfo[this.frameIndex][1];
        byte top = this.currentAnim.frameInfo[this.frameIndex][2];
        byte bottom = this.currentAnim.frameInfo[this.frameIndex][3];
        if (left == 0 && right == 0 && top == 0 && bottom == 0) {
            return;
        }
        // Horizontal offsets are rounded to the nearest 12-pixel cell with a half-cell bias toward
        // the sign: -20 gives (-26)/12 = -2 and 20 gives 26/12 = 2. Vertical offsets that are not
        // negative gain a full cell, so 5 gives 17/12 = 1, while -30 gives -2.
        int colStart = (left < 0 ? left - 6 : left + 6) / 12 + this.tileX;
        int colEnd = (right < 0 ? right - 6 : right + 6) / 12 + this.tileX;
        int rowStart = (top < 0 ? top : top + 12) / 12 + this.tileY;
        int rowEnd = (bottom < 0 ? bottom : bottom + 12) / 12 + this.tileY;
        for (int r = rowStart; r <= rowEnd && r < game.client.arpg.TileMap.mapRows << 1; ++r) {
            if (r < 0) continue;
            for (int c = colStart; c <= colEnd && c < game.client.arpg.TileMap.mapCols << 1; ++c) {
                game.client.arpg.Actor target;
                if (c < 0 || (target = game.client.arpg.GameState.tileGrid[r][c]) == null || target.type != 2 && target.type != 3 && target.type != 7) continue;
                byte dir = game.client.arpg.GameState.directionTo(target, this);
                target.attack(this, dir, this.attackSkill, knockDown, pushBack, launch);
            }
        }
    }

    @Override
    public final void think() {
        int cat = this.category < 0 ? -this.category : this.category;
        game.client.arpg.Actor ref = game.client.arpg.GameState.findRoleByType(cat);
        if (ref != null) {
            this.sprites = ref.sprites;
            this.animations = ref.animations;
        } else {
            this.rank = 3;
            this.rank = game.client.arpg.Actor.getRange(this.category);
            this.animations = new game.client.Frame[14];
            this.sprites = new Hashtable();
            game.client.arpg.GameState.textBuffer.setLength(0);
            game.client.Frame.loadSprites(game.client.arpg.GameState.textBuffer.append("r").append(this.category).toString(), this.sprites);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.animations[0] = (game.client.Frame)this.sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(0).toString());
            this.animations[1] = game.client.Frame.copyTransformed(this.animations[0], 2);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(1).toString(), this.animations[1]);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.animations[2] = (game.client.Frame)this.sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(2).toString());
            this.animations[3] = game.client.Frame.copyTransformed(this.animations[2], 2);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(3).toString(), this.animations[3]);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.animations[10] = (game.client.Frame)this.sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(10).toString());
            this.animations[11] = game.client.Frame.copyTransformed(this.animations[10], 2);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(11).toString(), this.animations[11]);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.animations[12] = (game.client.Frame)this.sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(12).toString());
            this.animations[13] = game.client.Frame.copyTransformed(this.animations[12], 2);
            game.client.arpg.GameState.textBuffer.setLength(0);
            this.sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(13).toString(), this.animations[13]);
        }
    }

    /**
     * Attacks at most once every 5000 ms, and only from idle state 0. playAction turns the monster
     * toward the target, but facing and the 20-pixel effect offset are then set by which side of
     * the player the monster is on. For category 1 the shared effect sprite becomes the current
     * animation and a SkillEffect is created; stopAt(10) then sets animation 10 with animating
     * turned off. The attack runs in state 3 from frame 0.
     */
    private boolean tryStartAttack() {
        if (this.state == 0 && System.currentTimeMillis() - this.lastCooldownTime >= 5000L) {
            int dir = dp.client.arpg.role.SkillEffect.getDirection(this.pixelX, this.pixelY, this.target.pixelX, this.target.pixelY);
            this.lastCooldownTime = System.currentTimeMillis();
            this.actionInterval = 120L;
            this.playAction(dir);
            int offsetX;
            if (this.pixelX < game.client.arpg.GameState.player.pixelX) {
                this.facing = 0;
                offsetX = 20;
            } else {
                this.facing = 1;
                offsetX = -20;
            }
            this.skill = null;
            switch (this.category) {
                case 1: {
                    boolean mirror = this.facing == 1;
                    this.currentAnim = effectSprite;
                    this.skill = new dp.client.arpg.role.SkillEffect(this.pixelX + offsetX, this.pixelY - 12, 2, this, this.target, this.currentAnim, mirror, 2, 8, 90, this.direction, null, false, true, false);
                    this.stopAt((byte)10);
                    break;
                }
            }
            this.frameIndex = 0;
            this.state = 3;
            return true;
        }
        // On cooldown, an unreset animation is reset and the queued moves are dropped.
        if (!this.frameReset) {
            this.resetAnimation();
            this.commands.clear();
        }
        return false;
    }

    /**
     * Runs once, at the end of the corpse animation, before the monster is removed from the game
     * state; it frees the role table slot and disposes the actor.
     */
    private void onDeath() {
        game.client.arpg.EventActions.removeFromRoleStack((byte)this.group);
        this.resKey = null;
        this.attackSkill = null;
        this.showOverlay = false;
        this.dispose(false);
    }
}
