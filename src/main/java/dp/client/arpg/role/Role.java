/*
 * Role is an Actor that update steps through behaviours chosen by its state field: idle work in
 * state 0, movement in 1, a held pose in 2, a timed corpse animation in 5 and a one-shot animation
 * in 32. The constructor gets sprite frames through think, places the role on a 12-pixel tile grid
 * and builds the key that update matches against quest script variables. beginHold and release
 * work as a pair: the first saves state and direction, the second restores them.
 * GameState.textBuffer is shared scratch space and is cleared before each use.
 */
package dp.client.arpg.role;

import java.util.Hashtable;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameState;
import game.client.arpg.QuestScript;

public final class Role extends Actor {

    /**
     * Type -1 gives an inactive role with no sprites loaded. Otherwise think must run before
     * playAction, because playAction picks an animation from the set think fills. Category 38 also
     * gets an overlay sprite, which is loaded only while effect is still null.
     */
    public Role(String _name, int _id, byte _type, byte _x, byte _y, byte _direction, boolean _stand, byte _level) {
        super(_id, _type, (byte) 1, _name);
        enabled = _stand;
        level = _level;
        if (_type == -1)
            active = false;
        else {
            think();
            playAction(_direction);
            if (category == 38) {
                if (effect == null) {
                    Frame.loadSprites("ef15", null);
                    effect = Frame.getSprite("ef15_0", false);
                    super.setOverlay(effect, 0, 10, 90);
                    showOverlay = true;
                }
            }
        }
        setPosition(_x, _y);
        // The previous tile starts out equal to the spawn tile.
        prevTileX = _x;
        prevTileY = _y;
        // The buffer is emptied before the key is built, so id 7 gives the key "r7".
        GameState.textBuffer.delete(0, GameState.textBuffer.length());
        key = GameState.textBuffer.append('r').append(_id).toString();
    }

    /**
     * The state and direction saved here are what release puts back. The state becomes 2 even when
     * the role is inactive.
     */
    public final void beginHold(int _dirQuery) {
        lastState = state;
        lastQuery = direction;
        if (active)
            playAction(_dirQuery);
        state = 2;
    }

    public final void update(int input) {
        if (!active) return;
        if (sliding)
            super.stop();
        switch (state) {
            case 0:

                // State 0 works through its cases in priority order: queued commands, then pending
                // commands, then the quest flag, movement, the first frame reset, wandering and
                // finally the idle animation. Each case that fires ends the tick.
                if (!commands.isEmpty()) {
                    super.runEvent(commands);
                    break;
                }
                if (!pendingCommands.isEmpty()) {
                    super.runEvent(pendingCommands);
                    break;
                }
                // A quest variable named by this role's key is used up: it is removed, and nothing
                // else happens on this tick.
                if (QuestScript.hasVariable(key)) {
                    QuestScript.removeVariable(key);
                    break;
                }

                if (moving)
                    break;
                // The frame reset runs once, so frameReset is always true by the later check and
                // the idle animation runs from then on.
                if (!frameReset) {
                    frameReset = true;
                    playAction(direction);
                    break;
                }
                // enabled comes from the constructor's _stand flag, so a role created with it
                // false never wanders.
                if (defaultStep != 0 && enabled) {
                    GameState.wander(this);
                    break;
                }
                if (frameReset)
                    animateSlow();


                break;
            case 1:  //移动中
                advanceMove();
                break;
            case 2:
                // The held pose still runs commands and consumes the quest flag, but it never
                // moves or wanders.
                if (!commands.isEmpty()) {
                    super.runEvent(commands);
                    break;
                }
                if (!pendingCommands.isEmpty()) {
                    super.runEvent(pendingCommands);
                    break;
                }
                if (QuestScript.hasVariable(key)) {
                    QuestScript.removeVariable(key);
                    break;
                }
                animateSlow();
                break;

            case 5:
                // The corpse advances one frame only when more than 90 ms have passed since the
                // last advance. With a frameCount of 4, the role is removed on the fourth advance,
                // after at least about 360 ms.
                if (corpseAnim == null) break;
                if (!timeElapsed(90)) break;
                corpseFrame++;
                if (corpseFrame >= corpseAnim.frameCount) {
                    GameState.removeRole(this);
                    clearReferences();
                }
                break;

            case 32:
                animateFast();
                // Once the last frame is reached, the role drops back to state 0 with moving set.
                if (frameIndex >= currentAnim.frameCount - 1) {
                    state = 0;
                    moving = true;
                }


                break;
        }

    }

    /**
     * Direction 2 sets facing to 1 and direction 3 sets it to 0. Any other direction keeps the
     * previous facing.
     */
    public final void playAction(int i) {
        this.direction = i;
        if (this.direction == 2)
            facing = 1;
        else if (this.direction == 3)
            facing = 0;
        super.setAnimation((byte) 0, true);
    }

    public final void setPosition(byte x, byte y) {
        this.tileX = x;
        this.tileY = y;
        // Only x gets a half-tile offset, so tile (3, 3) maps to pixel (42, 36).
        this.pixelX = x * 12 + 6;
        this.pixelY = y * 12;
    }

    /**
     * An existing role with the same absolute category lends its sprite table and animation array,
     * so those objects are shared, not copied. Otherwise the frames are loaded using the signed
     * category. Each even slot n is read as "r<category>_<n>". Its transformed copy goes into slot
     * n+1 and is also stored under that key, so for category 12, "r12_0" gives "r12_1".
     */
    public final void think() {
        int absCategory;
        {
            absCategory = category;
            if (absCategory < 0) absCategory = -absCategory;
        }
        Actor role;
        if ((role = GameState.findRoleByType(absCategory)) != null) {
            sprites = role.sprites;
            animations = role.animations;
            this.rank = role.rank;
            return;
        }
        this.rank = 1;
        animations = new Frame[14];
        sprites = new Hashtable();

        {
            GameState.textBuffer.setLength(0);
            Frame.loadSprites(GameState.textBuffer.append('r').append(category).toString(), sprites);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[0] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(0).toString());
            Frame mouthFrame = animations[0];
            animations[1] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(1).toString(), animations[1]);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[2] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(2).toString());
            Frame mouthFrame = animations[2];
            animations[3] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(3).toString(), animations[3]);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[4] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(4).toString());
            Frame mouthFrame = animations[4];
            animations[5] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(5).toString(), animations[5]);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[6] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(6).toString());
            Frame mouthFrame = animations[6];
            animations[7] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(7).toString(), animations[7]);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[8] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(8).toString());
            Frame mouthFrame = animations[8];
            animations[9] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(9).toString(), animations[9]);
        }
        // Categories 5 to 29 load only slots 0 to 9, which leaves slots 10 to 13 null.
        if (category >= 5 && category < 30)
            return;
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[10] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(10).toString());
            Frame mouthFrame = animations[10];
            animations[11] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(11).toString(), animations[11]);
        }
        {
            GameState.textBuffer.setLength(0);
            int _mouthIdx = category;
            animations[12] = (Frame) sprites.get(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(12).toString());
            Frame mouthFrame = animations[12];
            animations[13] = Frame.copyTransformed(mouthFrame, 2);
            GameState.textBuffer.setLength(0);
            sprites.put(GameState.textBuffer.append('r').append(_mouthIdx).append('_').append(13).toString(), animations[13]);
        }

    }


    /**
     * State is restored even when the role is inactive. The direction is replayed only when the
     * role is active.
     */
    public final void release() {
        if (active)
            playAction(lastQuery);
        state = lastState;
    }

    /**
     * lastTick moves only when this returns true, so each interval is measured from the last
     * success. It starts at 0, so the first call returns true.
     */
    private boolean timeElapsed(int milliseconds) {
        long now;
        if ((now = System.currentTimeMillis()) - lastTick > milliseconds) {
            lastTick = now;
            return true;
        }
        return false;
    }

    private void clearReferences() {
        key = null;
        effect = null;
    }

    /**
     * This holds the direction that beginHold saved for release.
     */
    private int lastQuery;
    private byte lastState;
    long lastTick;
    /**
     * The quest variable name is 'r' followed by the id. It is cleared to null once the corpse
     * animation ends.
     */
    String key;
    Frame effect;


}
