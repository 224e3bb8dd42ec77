/*
 * Base class for the map's actors: it keeps their stats, tile and pixel position, animation and
 * draw state. Movement and scripted behaviour arrive as byte-tagged command records on ObjectQueue
 * instances; runEvent reads one record, and multi-step walks, repeated moves and sprite changes
 * put their follow-up records back onto commands. Per-tick updates (advanceMove, updateSlide,
 * updateKnockback, the animate methods) move pixels a few at a time, update the tile once per
 * 12-pixel cell and scroll the camera for the actor being followed. attack turns a hit into
 * damage, floating labels and a reaction such as a fall, slide, knock-up or flinch. draw paints
 * the actor and then every actor chained through linkedActor.
 */
package game.client.arpg;

import java.util.Hashtable;
import java.util.Vector;

import game.client.Frame;
import dp.client.ImageLoader;
import dp.client.arpg.role.HeadTag;
import dp.client.arpg.role.RoleData;
import app.client.util.ObjectQueue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
    /**
     * The initialiser value is overwritten with 1 by both constructors before moveStep copies it.
     */
    protected int defaultStep = 2;
    protected int moveStep;
    public String label;
    public int group;
    public byte category;
    public byte variant;
    public byte tier;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    protected int prevTileX;
    protected int prevTileY;
    protected int stepCounter;
    public byte state;
    protected byte actionTimer;
    public int direction;
    public int facing = 0;
    public byte type;
    /**
     * Head of a singly linked chain of actors; attack and draw pass on to it, so one call reaches
     * every actor in the chain.
     */
    protected Actor linkedActor;
    /**
     * Command records read by runEvent: a tag Byte, then that tag's arguments in a fixed order.
     * Follow-up records for walks, repeated moves and sprite changes are always added here.
     */
    protected ObjectQueue commands;
    protected ObjectQueue pendingCommands;
    public Hashtable sprites;
    protected int offsetX;
    protected int offsetY;
    public Frame[] animations;
    protected Frame currentAnim;
    protected boolean enabled = true;
    public byte faction;
    protected byte mode;
    protected int baseMaxHp;
    protected int hp;
    protected short baseMaxEnergy;
    protected short energy;
    protected short attackPower;
    protected short defense;
    protected short vitality;
    protected short agility;
    protected short critRate;
    protected short magicAttack;
    protected short magicDefense;
    protected short luck;
    protected int pendingDamage;
    /**
     * Action ids packed at the front; zero marks a free slot, so ids must be positive. slotCounts
     * is indexed in parallel and is sized 10 here.
     */
    protected byte[] actionSlots;
    protected byte[] slotCounts = new byte[10];
    public boolean active = true;
    protected boolean moving;
    protected static final byte[][] BASE_STATS = {{35, 23, 18, 22}, {30, 25, 15, 20}, {30, 22, 20, 25}, {25, 25, 30, 22}};
    protected boolean stepping;
    protected boolean animating;
    protected boolean knockback;
    protected boolean shaking;
    protected boolean shakeReturning;
    /**
     * -1 means no knock-up strength is set yet; knockBack only takes its strength argument while
     * the value is -1.
     */
    protected int knockOffset = -1;
    protected int shakeAccum;
    protected int restoreY;
    public boolean selected;
    protected byte moveCountdown;
    protected long lastMoveTime;
    protected boolean passive;
    protected long deathTime;
    protected boolean turnPending;
    protected int previousDirection;
    protected Vector messages = null;
    protected int messageCount;
    public int expPoints;
    protected long lastActionTime;
    protected long respawnDelay;
    public byte aiMode;
    public byte frameIndex = 0;
    protected byte lastFrame = 0;
    protected byte targetFrame = -1;
    protected boolean showingBar;
    protected int barTimer = 0;
    protected boolean dead;
    protected boolean reversed;
    protected int animOverride = -1;
    public int targetId = -1;
    protected long lastIdleTime;
    protected byte speedLevel;
    protected boolean frameReset;
    protected int barValue;
    protected long lastFrameTick;
    protected long lastWalkTick;
    protected long lastUpdate;
    protected long lastHitTick;
    protected boolean deathEffectPending;
    /**
     * Shared by every actor; the first actor constructed loads it and later constructors reuse it.
     */
    public static Image SHADOW_IMAGE;
    public Frame corpseAnim;
    public byte corpseFrame;
    protected int maxBarValue = 60;
    protected int barWidth;
    protected long timeMark;
    /**
     * Shared Boolean instances enqueued as the flag arguments of command records, so encoding a
     * flag never allocates.
     */
    public static final Boolean TRUE_OBJ = new Boolean(true);
    public static final Boolean FALSE_OBJ = new Boolean(false);
    protected static final byte[] NO_POSITION = {-1, -1};
    protected static byte[][] tempPositions = new byte[8][2];
    public static boolean paused;
    protected byte drawLift;
    Frame bubbleAnim;
    int bubbleX;
    int bubbleY;
    public boolean hasBubble = false;
    byte bubbleFrame;
    int bubbleDuration;
    Frame effectAnim;
    int effectX;
    int effectY;
    public boolean hasEffect = false;
    byte effectFrame;
    int effectDuration;
    Frame overlayAnim;
    int overlayDuration;
    int overlayX;
    int overlayY;
    protected boolean showOverlay;
    HeadTag hudEffect;
    public boolean hudPlaying;
    long lastBlinkTick;
    int slideDirection;
    int slideTotal;
    int slideSpeed;
    protected boolean sliding;
    boolean slideBlocking;
    boolean slideStopOnHit;
    int slideSteps;
    int slideTimer;
    int slideStartX;
    int slideStartY;
    /**
     * Width of the bar in pixels as currently drawn; -1 until updateBar first runs, and decayBar
     * moves it down toward barWidth one pixel per call.
     */
    int displayBar = -1;
    /**
     * Scratch buffer reused by pickFreeNeighbor; each call overwrites the rows that earlier calls
     * returned.
     */
    byte[][] neighborOffsets;
    public byte rank;
    protected byte level;
    protected byte layer;
    protected byte alignment;
    public byte sizeClass;
    protected int cooldown;
    protected int score;
    public boolean catchable = true;

    /**
     * Sets the defaults shared by every actor: mode 1, one pixel per step, speed level 5, a 10
     * second respawn delay, disabled, plus empty command queues and message list.
     */
    protected Actor() {
        mode = 1;
        defaultStep = 1;
        active = true;
        respawnDelay = 10000L;
        enabled = false;
        speedLevel = 5;
        moveStep = defaultStep;
        commands = new ObjectQueue();
        pendingCommands = new ObjectQueue();
        messages = new Vector();
        if (SHADOW_IMAGE == null) {
            SHADOW_IMAGE = ImageLoader.loadImage("/0");
        }
    }

    /**
     * Same defaults as the no-argument constructor, plus the identity fields. group 0 makes
     * runEvent load sprites through Frame.getSprite, makes advanceMove keep stepping set, and
     * makes attack update the player HUD.
     */
    protected Actor(int group, byte category, byte type, String label) {
        mode = 1;
        defaultStep = 1;
        active = true;
        respawnDelay = 10000L;
        enabled = false;
        speedLevel = 5;
        moveStep = defaultStep;
        this.group = group;
        this.category = category;
        this.type = type;
        this.label = label;
        commands = new ObjectQueue();
        pendingCommands = new ObjectQueue();
        messages = new Vector();
        if (SHADOW_IMAGE == null) {
            SHADOW_IMAGE = ImageLoader.loadImage("/0");
        }
    }

    /**
     * Removes one record from queue and runs it. The tag is read first, and each branch must
     * dequeue exactly the arguments its encoder wrote, in the same order, or later records are
     * read out of step. Tag 0 consumes nothing.
     */
    protected final void runEvent(ObjectQueue queue) {
        byte event;
        event = ((Byte) queue.dequeue()).byteValue();

        // no defined event
        if (event == 0) {
        }
        // move
        else if (event == 1) {
            // Argument order written by queueMove: step, direction, follow, blocking.
            byte step = ((Byte) queue.dequeue()).byteValue();
            byte dir = ((Byte) queue.dequeue()).byteValue();
            boolean follow = ((Boolean) queue.dequeue()).booleanValue();
            boolean blocking = ((Boolean) queue.dequeue()).booleanValue();

            // A blocked step drops the record entirely; it is not retried.
            if (!GameState.canStep(tileX, tileY, dir, blocking, false))
                return;

            // camera follows this actor
            if (follow) {
                stepping = follow;
            }

            // startMove sets state 1 and picks the walk animation; the first advanceMove moves the
            // first pixels and registers the new tile at once.
            startMove(step, dir);
            advanceMove();
            frameReset = false;
        }

        // action
        else if (event == 50) {
            byte action = ((Byte) queue.dequeue()).byteValue();
            playAction(action);
        }

        // walk
        else if (event == 54) {
            byte targetX = ((Byte) queue.dequeue()).byteValue();
            byte targetY = ((Byte) queue.dequeue()).byteValue();
            byte step = ((Byte) queue.dequeue()).byteValue();
            boolean follow = ((Boolean) queue.dequeue()).booleanValue();

            // already on the destination tile
            if (targetX == tileX && targetY == tileY)
                return;
            Vector path;
            // Pathing is redone from the current tile every time this record runs, so each run
            // commits only one step.
            path = TileMap.findPath(tileX, tileY, targetX, targetY, false);
            // With no usable path the same walk record is queued again, so the walk is tried again
            // on a later read.
            if (path.size() <= 1) {
                queueWalk(targetX, targetY, step, follow, commands);

            } else {
                // Uses the path's second element as the next tile and queues a single blocking
                // move toward it. Unless that tile is the target, the walk record is queued again
                // behind the move, so a long walk unrolls one cell at a time.
                byte[] next = (byte[]) path.elementAt(1);
                queueMove(step, GameState.directionBetween(tileX, tileY, next[0], next[1]), follow, true, commands);
                if (next[0] != targetX || next[1] != targetY)
                    queueWalk(targetX, targetY, step, follow, commands);
            }
        }

        // repeated move
        else if (event == 58) {
            // Count example: count 3 queues a move plus a record with count 2, that record queues
            // a move plus count 1, and that one queues only a move, giving three moves in total.
            byte dir = ((Byte) queue.dequeue()).byteValue();
            byte count = ((Byte) queue.dequeue()).byteValue();
            byte step = ((Byte) queue.dequeue()).byteValue();
            boolean follow = ((Boolean) queue.dequeue()).booleanValue();
            queueMove(step, dir, follow, true, commands);

            byte remaining = (byte) (count - 1);
            if (remaining > 0)
                queueSlide(dir, remaining, step, follow, commands);
        }

        // change sprite
        else if (event == 32) {
            // Argument order written by queueSpriteChange: the sprite name, then the repeat count.
            String s = (String) queue.dequeue();
            byte repeat = ((Byte) queue.dequeue()).byteValue();

            // build sprite path
            GameState.textBuffer.delete(0, GameState.textBuffer.length());
            // Sprite key is 'r', the category number, '_' and the name; for category 7 and name
            // "atk" the key is "r7_atk".
            GameState.textBuffer.append('r').append(category).append('_').append(s);

            // find animation
            Frame frame;
            // Group 0 loads through Frame.getSprite; other actors look the key up in their own
            // sprites table, which must be filled before such a record runs.
            if (group == 0)
                frame = Frame.getSprite(GameState.textBuffer.toString(), false);
            else
                frame = (Frame) sprites.get(GameState.textBuffer.toString());
            if (frame == null)
                return;

            // change state
            state = 32;
            // State 32 stops movement while the sprite plays; a missing frame has already returned
            // above, leaving state and animation unchanged.
            moving = false;

            // change animation
            currentAnim = null;
            currentAnim = frame;
            frameIndex = 0;


            // As with repeated moves, repeat 3 plays the sprite now and re-queues with 2, then 1,
            // so it plays three times.
            repeat = (byte) (repeat - 1);
            if (repeat > 0)
                queueSpriteChange(s, repeat, commands);
        }

        // replay action for the current direction
        else if (event == 62) {

            ((Byte) queue.dequeue()).byteValue();

            // change state
            state = 62;

            // The dequeued byte is discarded; playAction receives the current direction.
            playAction(direction);
        }
    }

    /**
     * Writes the five-item record that runEvent's tag-1 branch reads. step and dir are used as
     * indices into GameState.byteCache, which supplies the Byte objects.
     */
    protected static void queueMove(int step, int dir, boolean follow, boolean blocking, ObjectQueue queue) {
        queue.enqueue(GameState.byteCache[1]);
        queue.enqueue(GameState.byteCache[step]);
        queue.enqueue(GameState.byteCache[dir]);
        if (follow)
            queue.enqueue(TRUE_OBJ);
        else
            queue.enqueue(FALSE_OBJ);
        if (blocking)
            queue.enqueue(TRUE_OBJ);
        else
            queue.enqueue(FALSE_OBJ);
    }

    /**
     * Writes a tag-50 record holding an action id; runEvent passes that id straight to playAction.
     */
    protected static void queueDirection(int action, ObjectQueue queue) {
        queue.enqueue(GameState.byteCache[50]);
        queue.enqueue(GameState.byteCache[action]);
    }

    /**
     * Writes a tag-54 walk record: target tile x and y, step size and the follow flag.
     */
    protected static void queueWalk(byte targetX, byte targetY, byte step, boolean follow, ObjectQueue queue) {
        queue.enqueue(GameState.byteCache[54]);
        queue.enqueue(GameState.byteCache[targetX]);
        queue.enqueue(GameState.byteCache[targetY]);
        queue.enqueue(GameState.byteCache[step]);
        if (follow)
            queue.enqueue(TRUE_OBJ);
        else
            queue.enqueue(FALSE_OBJ);
    }

    /**
     * Writes a tag-58 record: direction, count of moves still to make, step size and the follow
     * flag.
     */
    protected static void queueSlide(byte dir, byte count, byte step, boolean follow, ObjectQueue queue) {
        queue.enqueue(GameState.byteCache[58]);
        queue.enqueue(GameState.byteCache[dir]);
        queue.enqueue(GameState.byteCache[count]);
        queue.enqueue(GameState.byteCache[step]);
        if (follow)
            queue.enqueue(TRUE_OBJ);
        else
            queue.enqueue(FALSE_OBJ);
    }

    /**
     * Writes a tag-32 record; the name stays a String and repeat is cached as a Byte.
     */
    protected static void queueSpriteChange(String s, byte repeat, ObjectQueue queue) {
        queue.enqueue(GameState.byteCache[32]);
        queue.enqueue(s);
        queue.enqueue(GameState.byteCache[repeat]);
    }

    /**
     * Puts slot into the first free position unless it is already present. Non-positive ids are
     * ignored, and a full array leaves it unchanged. The matching slotCounts entry is raised from
     * 0 to 1, and a count already above zero is kept.
     */
    protected final void addActionSlot(byte slot) {
        if (slot <= 0)
            return;
        int i = actionSlots.length;
        for (int j = 0; j < i; j++) {
            if (actionSlots[j] == slot)
                return;
            if (actionSlots[j] != 0)
                continue;
            actionSlots[j] = slot;
            if (slotCounts[j] == 0)
                slotCounts[j]++;
            break;
        }

    }

    /**
     * Deletes only the first match by shifting later entries left and zeroing the last one, so the
     * ids stay packed; an absent id leaves the array unchanged.
     */
    protected final void removeActionSlot(byte slot) {
        int i = actionSlots.length;
        for (int j = 0; j < i; j++) {
            if (actionSlots[j] != slot)
                continue;
            int k = actionSlots.length - 1;
            for (int l = j; l < k; l++)
                actionSlots[l] = actionSlots[l + 1];

            actionSlots[actionSlots.length - 1] = 0;
            break;
        }

    }

    /**
     * Clears movement and display leftovers (offsets, queued commands, step progress, labels,
     * lift, dead flag) and makes the current tile the previous one. Health, state and animation
     * are left as they are.
     */
    protected void reset() {
        offsetX = 0;
        offsetY = 0;
        commands.clear();
        stepCounter = 0;
        messages.removeAllElements();
        drawLift = 0;
        dead = false;
        prevTileX = tileX;
        prevTileY = tileY;
        corpseFrame = 0;
    }

    /**
     * Appends other at the tail of the linkedActor chain by walking down it recursively.
     */
    protected final void applyCommand(Actor other) {
        if (linkedActor != null)
            linkedActor.applyCommand(other);
        else
            linkedActor = other;
    }

    /**
     * Returns the chain with target unlinked: nodes before target are kept, and target's successor
     * takes its place. The result must be assigned to whatever held the old head. target must be
     * in the chain, or the recursion reaches the end and follows a null link.
     */
    protected final Actor relinkChain(Actor chain, Actor target) {
        if (chain != target) {
            chain.linkedActor = relinkChain(chain.linkedActor, target);
            return chain;
        }
        return target.linkedActor;
    }

    /**
     * Moves one tick of a cell walk in direction 0 up, 1 down, 2 left or 3 right. With step 2 a
     * 12-pixel cell takes six calls. The tile changes on the first call of the cell, when
     * stepCounter equals moveStep. While stepping, the camera scrolls with the actor. When the
     * camera cannot move (TileMap.fitsY/fitsX false), or the actor's screen offset has not yet
     * come back to centre, offsetX/offsetY change instead.
     */
    protected final void advanceMove() {
        stepCounter += moveStep;

        // up
        if (direction == 0) {
            pixelY -= moveStep;
            if (stepCounter == moveStep)
                GameState.moveActor(this, tileX, tileY - 1);
            if (stepping) {
                int i = GameState.cameraY - moveStep;
                if (!TileMap.fitsY(i) || offsetY > 0) offsetY -= moveStep;
                else
                    TileMap.setCamera(GameState.cameraX, i);
            }
        }

        // down
        else if (direction == 1) {
            pixelY += moveStep;
            if (stepCounter == moveStep)
                GameState.moveActor(this, tileX, tileY + 1);
            if (stepping) {
                int j = GameState.cameraY + moveStep;
                if (!TileMap.fitsY(j) || offsetY < 0) offsetY += moveStep;
                else
                    TileMap.setCamera(GameState.cameraX, j);
            }
        }

        // left
        else if (direction == 2) {
            pixelX -= moveStep;
            if (stepCounter == moveStep)
                GameState.moveActor(this, tileX - 1, tileY);
            if (stepping) {
                int k = GameState.cameraX - moveStep;
                if (!TileMap.fitsX(k) || offsetX > 0) offsetX -= moveStep;
                else
                    TileMap.setCamera(k, GameState.cameraY);
            }
        }

        // right
        else if (direction == 3) {
            pixelX += moveStep;
            if (stepCounter == moveStep)
                GameState.moveActor(this, tileX + 1, tileY);
            if (stepping) {
                int l = GameState.cameraX + moveStep;
                if (!TileMap.fitsX(l) || offsetX < 0) offsetX += moveStep;
                else
                    TileMap.setCamera(l, GameState.cameraY);
            }
        }

        if (!animating)
            animateWalk();

        // gone one cell
        if (stepCounter >= 12) {
            // Once 12 or more pixels have been covered, the cell ends: state returns to 0 so a new
            // move can start. Only group 0 keeps stepping set between cells.
            state = 0;
            stepCounter = 0;
            if (group != 0)
                stepping = false;
        }
    }

    public final byte getMode() {
        return mode;
    }

    public final int getHp() {
        return hp;
    }

    /**
     * For type 0 only, adds playerStats[2] times item 2's getSpriteX() to the base. Base 100, stat
     * 3 and value 10 give 130; a missing item or a stat of zero gives the base.
     */
    public final int getMaxHp() {
        int i = baseMaxHp;
        if (type == 0) {
            int j = GameState.playerStats[2];
            Item it;
            if ((it = Item.getItem((byte) 2)) != null && j > 0)
                i += j * it.getSpriteX();
        }
        return i;
    }

    public final short getEnergy() {
        return energy;
    }

    /**
     * Same pattern as getMaxHp, using playerStats[3] and item 3's getSpriteY(); the sum is kept as
     * a short.
     */
    public final short getMaxEnergy() {
        short max = baseMaxEnergy;
        if (type == 0) {
            int i = GameState.playerStats[3];
            Item it;
            if ((it = Item.getItem((byte) 3)) != null && i > 0)
                max += i * it.getSpriteY();
        }
        return max;
    }

    public final short getAttackPower() {
        return attackPower;
    }

    public final short getDefense() {
        return defense;
    }

    public abstract void update(int input);

    /**
     * Ignored while state is already 1, so a move in progress cannot be redirected. Left and right
     * set facing; up and down keep the previous facing.
     */
    protected final void startMove(int step, int dir) {
        if (state == 1)
            return;
        state = 1;
        direction = dir;

        // face the movement direction
        if (direction == 2)
            facing = 1;
        else if (direction == 3)
            facing = 0;

        moveStep = step;
        if (step < 0)
            reversed = true;
        // Animation choice: an animOverride picks walk slot 2 + override. A reversed
        // (negative-step) move uses the opposite direction's slot. Otherwise setAnimation takes
        // walk slot 2 + facing and keeps the current frame index.
        if (animOverride != -1)
            currentAnim = animations[2 + animOverride];
        else if (reversed)
            currentAnim = animations[2 + GameState.oppositeDir(direction)];
        else
            setAnimation((byte) 2, false);
        frameReset = false;
    }

    /**
     * Adds amount, clamps at getMaxHp and returns the real gain. From hp 90 with max 100, healing
     * 25 sets 100 and returns 10, and with show it adds a "+10" label. State 5 refuses healing and
     * returns 0.
     */
    public final int heal(int amount, boolean show) {
        if (state == 5)
            return 0;
        int before = hp;
        hp += amount;
        int max = getMaxHp();
        if (hp > max)
            hp = max;
        if (show) {
            GameState.textBuffer.delete(0, GameState.textBuffer.length());
            GameState.textBuffer.append('+').append(hp - before);
            messages.addElement(new FloatingLabel((byte) 4, GameState.textBuffer.toString(), null));
            messageCount++;
        }
        return hp - before;
    }

    /**
     * Same clamp-and-report pattern as heal, applied to energy and getMaxEnergy, with label kind
     * 5.
     */
    public final int restoreEnergy(int amount, boolean show) {
        if (state == 5)
            return 0;
        short before = energy;
        energy += amount;
        short max = getMaxEnergy();
        if (energy > max)
            energy = max;
        if (show) {
            GameState.textBuffer.delete(0, GameState.textBuffer.length());
            GameState.textBuffer.append('+');
            GameState.textBuffer.append(energy - before);
            messages.addElement(new FloatingLabel((byte) 5, GameState.textBuffer.toString(), null));
            messageCount++;
        }
        return energy - before;
    }

    /**
     * Loops the frame index through the current animation at the given interval; it shares
     * lastFrameTick with advanceFrame and animateSlow.
     */
    public final void animateIdle(long interval) {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTick >= interval) {
            lastFrameTick = now;
            frameIndex = ++frameIndex < currentAnim.frameCount ? frameIndex : 0;
        }
    }

    /**
     * Unlike animateIdle this never wraps, so the caller must test frameIndex against frameCount.
     */
    public final void advanceFrame(long interval) {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTick >= interval) {
            lastFrameTick = now;
            frameIndex++;
        }
    }

    public final void animateSlow() {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTick >= 200L) {
            lastFrameTick = now;
            frameIndex = ++frameIndex < currentAnim.frameCount ? frameIndex : 0;
        }
    }

    /**
     * Looping walk animation at 90 ms per frame, timed by its own lastWalkTick so it is
     * independent of the idle timers.
     */
    protected final void animateWalk() {
        long now;
        if ((now = System.currentTimeMillis()) - lastWalkTick >= 90L) {
            lastWalkTick = now;
            frameIndex = ++frameIndex < currentAnim.frameCount ? frameIndex : 0;
        }
    }

    /**
     * Non-wrapping, like animateFast, and both share lastUpdate; callers detect the end from
     * frameIndex.
     */
    protected final void animateAttack() {
        long now;
        if ((now = System.currentTimeMillis()) - lastUpdate >= 120L) {
            lastUpdate = now;
            frameIndex++;
        }
    }

    protected final void animateFast() {
        long now;
        if ((now = System.currentTimeMillis()) - lastUpdate >= 90L) {
            lastUpdate = now;
            frameIndex++;
        }
    }

    public abstract void playAction(int i);

    /**
     * Animations are stored in pairs, with facing 0 or 1 added to base: base 2 and facing 1 select
     * animations[3]. lastFrame is set to -1.
     */
    public final void setAnimation(byte base, boolean restart) {
        currentAnim = null;
        currentAnim = animations[base + facing];
        if (restart)
            frameIndex = 0;
        lastFrame = -1;
    }

    /**
     * Passes the hit down the linkedActor chain first, then applies it here. It returns false when
     * the target cannot be hit (those states or types, dead, sliding, inactive, or self-hit).
     * Otherwise it applies damage, labels, combo and reaction, and returns true.
     */
    public boolean attack(Actor attacker, int dir, SkillData skill, boolean knockDown, boolean pushBack, boolean launch) {
        if (linkedActor != null)
            linkedActor.attack(attacker, dir, skill, knockDown, pushBack, launch);
        if (state != 5 && state != 24 && state != 16 && state != 12 && type != 6 && type != 8 && type != 10 && type != 4 && !dead && !sliding && active && attacker != this) {
            // For a type 7 target, skills 45 to 49 add eight times their power and other skills
            // add half; other targets get the skill's power unchanged.
            int power = attacker.getAttackPower();
            if (skill != null) {
                int bonus = skill.power;
                if (type == 7)
                    if (skill.id >= 45 && skill.id <= 49)
                        bonus <<= 3;
                    else
                        bonus >>= 1;
                power += bonus;
            }
            // Spread is plus or minus 1 to 16. A hit is critical when bits 0 and 4 of the next
            // random value are both clear.
            int spread = 1 + (GameState.random.nextInt() & 0xf);
            if ((GameState.random.nextInt() & 1) == 0)
                spread = -spread;
            int total = power + spread;
            int critical = 0;
            if (Math.abs(GameState.random.nextInt() & 0x11) == 0)
                critical = 1;
            int damage;
            // Damage is never below 1, and a critical multiplies it by 1.5 in integer maths. Power
            // 40, spread -5 and defense 20 give 15, or 22 when critical.
            if ((damage = total - getDefense()) <= 0)
                damage = 1;
            if (critical != 0)
                damage = (damage * 150) / 100;
            if (critical != 0) {
                addMessage((byte) 1, damage, null);
                if (attacker.type == 0) {
                    GameState.cornerBlink = true;
                    GameState.startQuake((byte) 0);
                }
            } else {
                addMessage((byte) 0, damage, null);
            }
            // Only hits by the player (type 0) feed the combo: the first hit starts it at 1 and
            // later hits go through registerComboHit.
            if (attacker.type == 0) {
                if (GameScreen.comboCount == 0) {
                    GameScreen.comboCount = 1;
                    GameScreen.comboVisible = true;
                    GameScreen.comboText = Integer.toString(GameScreen.comboCount);
                    GameScreen.comboFlash = true;
                    GameScreen.comboFrame = 0;
                    GameScreen.lastComboTime = System.currentTimeMillis();
                } else {
                    GameScreen.registerComboHit();
                }
                // Plain hits without a skill give the attacker energy by combo length: 2 below 20,
                // 3 from 20 to 49, 4 from 50.
                if (skill == null) {
                    int gain = 0;
                    if (GameScreen.comboCount < 20)
                        gain = 2;
                    else if (GameScreen.comboCount < 50)
                        gain = 3;
                    if (GameScreen.comboCount >= 50)
                        gain = 4;
                    attacker.restoreEnergy(gain, false);
                    GameState.updatePlayerSpeed();
                }
            }
            hp -= damage;

            // hurt effect
            if (type == 0) {
                GameScreen.hurtFlash = true;
            }

            // Type 7 targets stop here after the flash and bar update, so they skip the death
            // handling and the hit reactions below.
            if (type == 7) {
                setBubble(critical != 0 ? RoleData.effectFlash2 : RoleData.effectFlash1, pixelX, (pixelY - TileMap.tileHeight) - 4, 60, (GameState.random.nextInt() & 1) == 0);
                hasBubble = true;
                updateBar();
                return true;
            }
            // A type 2 actor at a quarter of its base health or less starts a head effect, and
            // only while no head effect is playing.
            if (type == 2 && hp <= baseMaxHp >> 2 && !hudPlaying)
                EventActions.setRoleEffect((byte) group, (byte) 0, (byte) 34, (byte) 0, true, false);
            // Health is clamped at 0. The kill is recorded with GameState.accumulateDamage only
            // once, because dead is set here, and never for the player.
            if (hp <= 0) {
                hp = 0;
                if (type != 0 && !dead) {
                    GameState.accumulateDamage(this);
                    dead = true;
                    if (type == 2 || type == 3)
                        deathEffectPending = true;
                    hudPlaying = false;
                }
            }


            // dead
            if (hp == 0) {
                // On death, type 11 goes straight to state 24; others fall, or recover if they are
                // already in the air from a knock-up.
                animating = false;
                if (type == 11)
                    state = 24;
                else if (knockback)
                    startRecover(dir, false);
                else
                    startFall(dir, true, true);
            }

            // not dead
            else {
                setBubble(critical != 0 ? RoleData.effectFlash2 : RoleData.effectFlash1, pixelX, (pixelY - TileMap.tileHeight) - 4, 60, (GameState.random.nextInt() & 1) == 0);
                hasBubble = true;
                // Reactions for surviving targets are checked in order: a knock-down fall, a
                // pushback slide two cells at 4 px, a knock-up that only the player can cause,
                // then a normal flinch unless passive.
                if (knockDown) {
                    if (type != 11) {
                        if (knockback)
                            startRecover(dir, false);
                        else
                            startFall(dir, true, false);
                        animating = false;
                    } else {
                        reset();
                    }
                } else if (pushBack) {
                    setAnimation((byte) 4, true);
                    startSlide(dir, 2, 4);
                    animating = false;
                } else if (launch && attacker.type == 0) {
                    knockOffset = -1;
                    if (knockback)
                        knockBack(5, true);
                    else
                        knockBack(10, false);
                    animating = false;
                } else if (!passive) {
                    if (state != 1) {
                        direction = dir;
                        if (direction == 2)
                            facing = 1;
                        else if (direction == 3)
                            facing = 0;
                    }
                    if (knockback) {
                        if (attacker.type == 0) {
                            knockOffset = -1;
                            knockBack(5, true);
                        } else if (attacker.type == 5 || attacker.type == 4) {
                            animating = false;
                        }
                    } else {
                        setAnimation((byte) 4, true);
                        if (critical != 0 && attacker.type != 0)
                            startSlide(dir, 4, 6);
                        animating = true;
                    }
                }
            }
            // Group 0 updates the player's speed, hover target and hit counter; every other group
            // refreshes its health bar.
            if (group == 0) {
                GameState.updatePlayerSpeed();
                GameState.setHover(attacker, false);
                GameScreen.hitCount++;
            } else {
                updateBar();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts or extends a knock-up: state 52, frozen on the last frame of animation 6. The first
     * call (repeat false) stores the ground Y and arms one bounce. A non-repeat call while already
     * airborne is ignored.
     */
    final void knockBack(int strength, boolean repeat) {
        if (knockback && !repeat)
            return;
        knockback = true;
        state = 52;
        setAnimation((byte) 6, false);
        frameIndex = (byte) (currentAnim.frameCount - 1);
        shaking = true;
        if (!repeat) {
            shakeAccum = 0;
            shakeReturning = true;
            restoreY = pixelY;
        }
        // Strength applies only when the offset was reset to -1; otherwise the current rise
        // continues.
        if (knockOffset == -1)
            knockOffset = (byte) strength;
        animating = false;
    }

    /**
     * Runs each tick during a knock-up. Rising, y drops by knockOffset, which falls by one per
     * tick: strength 10 rises 10+9+...+1 = 55 pixels, tracked in shakeAccum. Falling, the speed
     * starts at 0 and grows by one each tick, moving knockOffset>>1 pixels (0,0,1,1,2,...), until
     * shakeAccum is used up.
     */
    protected final void updateKnockback() {
        if (shaking) {
            shakeAccum += knockOffset;
            pixelY -= knockOffset;
            if (--knockOffset <= 0) {
                shaking = false;
                knockOffset = 0;
            }
        } else {
            shakeAccum -= knockOffset >> 1;
            pixelY += knockOffset >> 1;
            if (shakeAccum <= 0) {
                pixelY = restoreY;
                shakeAccum = 0;
                // The first landing bounces once with strength 4 (10 pixels up); the second
                // landing ends the knock-up.
                if (shakeReturning) {
                    knockOffset = -1;
                    shakeReturning = false;
                    knockBack(4, true);
                } else {
                    endKnockback();
                }
            } else {
                knockOffset++;
            }
        }
    }

    /**
     * Puts the actor back exactly at the stored ground Y, sets state 24 and records the time in
     * deathTime.
     */
    final void endKnockback() {
        shakeAccum = 0;
        knockOffset = -1;
        knockback = false;
        pixelY = restoreY;
        state = 24;
        deathTime = System.currentTimeMillis();
    }

    /**
     * Pushes the actor back a number of cells at speed pixels per tick. It is refused in states
     * 12, 16 or 24, while already sliding, for type 7, and for a passive group-0 actor.
     */
    protected final void startSlide(int dir, int steps, int speed) {
        if (state == 12 || sliding || state == 24 || state == 16 || type == 7 || group == 0 && passive)
            return;
        // Negative counts and speeds are made positive and zero becomes 1, so -3 turns into 3 and
        // 0 into 1.
        if (steps <= 0 && (steps = -steps) == 0)
            steps = 1;
        if (speed <= 0 && (speed = -speed) == 0)
            speed = 1;
        // When hit mid-cell, the walking direction is saved once, and turnPending blocks later
        // saves from overwriting it.
        if (stepCounter != 0 && !turnPending) {
            previousDirection = direction;
            turnPending = true;
        }
        sliding = false;
        direction = dir;

        // face the movement direction
        if (direction == 2)
            facing = 1;
        else if (direction == 3)
            facing = 0;
        // Direction and facing are already changed; if the slide cell is blocked, only the slide
        // is skipped. The slide direction is worked out from facing with GameState.oppositeDir.
        if (!GameState.canStep(tileX, tileY, 3 - GameState.oppositeDir(facing), true, false))
            return;
        sliding = true;
        stepping = false;
        if (type == 0)
            stepping = true;
        slideTotal = steps;
        slideSteps = 0;
        slideBlocking = true;
        slideStopOnHit = false;
        slideDirection = 3 - GameState.oppositeDir(facing);
        slideSpeed = speed;
        slideStartX = offsetX;
        slideStartY = offsetY;
    }

    /**
     * Always clears animating; it returns to idle state and animation only when no cell move is in
     * progress, so a walk is not cut off.
     */
    protected final void stop() {
        animating = false;
        if (state != 1) {
            state = 0;
            setAnimation((byte) 0, true);
        }
    }

    /**
     * Adds a floating label: kinds 0, 1 and 6 show the value as text, 2 and 3 carry no content,
     * and 7 and 8 show the image. draw later removes each label when its animation finishes.
     */
    protected final void addMessage(byte kind, int value, Image image) {
        FloatingLabel info = null;
        switch (kind) {
            case 2:
                info = new FloatingLabel(kind, null, null);
                break;

            case 3:
                info = new FloatingLabel(kind, null, null);
                break;

            case 0:
                info = new FloatingLabel(kind, Integer.toString(value), null);
                break;

            case 1:
                info = new FloatingLabel(kind, Integer.toString(value), null);
                break;

            case 7:
                info = new FloatingLabel(kind, null, image);
                break;

            case 6:
                info = new FloatingLabel(kind, Integer.toString(value), null);
                break;

            case 8:
                info = new FloatingLabel(kind, null, image);
                break;

            default:
                break;
        }
        messages.addElement(info);
        messageCount++;
    }

    /**
     * Goes back to the base animation for the current facing, frame 0, sets direction to the
     * facing value and marks frameReset.
     */
    protected final void resetAnimation() {
        if (currentAnim != null) {
            frameIndex = 0;
            direction = facing;
            currentAnim = animations[facing];
            frameReset = true;
        }
    }

    /**
     * Starts a one-shot bubble animation at map coordinates; draw advances it and drops it after
     * its last frame. The frame object's flipped flag is set directly, so the mirroring applies to
     * every holder of that Frame.
     */
    public final void setBubble(Frame frame, int x, int y, int duration, boolean mirrored) {
        bubbleAnim = frame;
        bubbleX = x;
        bubbleY = y;
        bubbleFrame = 0;
        bubbleDuration = duration;
        bubbleAnim.flipped = mirrored;
    }

    public final void setOverlay(Frame frame, int x, int y, int duration) {
        overlayAnim = frame;
        overlayX = x;
        overlayY = y;
        overlayDuration = duration;
    }

    /**
     * Paints in layers: effect, overlay, shadow, body (or the corpse in state 5), bubble, labels,
     * head effect and health bar. The death effect and the linked chain are drawn even when the
     * actor is inactive.
     */
    public void draw(Graphics g) {
        if (active) {
            // Screen position is map position minus camera; the body is drawn 12 pixels lower,
            // plus the quake shake and minus drawLift.
            int i = pixelX - GameState.cameraX;
            int j = pixelY - GameState.cameraY;

            if (hasEffect && effectAnim != null) {
                effectAnim.drawFrame(effectFrame, effectX - GameState.cameraX, effectY - GameState.cameraY + 12, g);
                if (isIntervalElapsed(effectDuration) && ++effectFrame >= effectAnim.frameCount) {
                    hasEffect = false;
                    effectAnim = null;
                }
            }
            if (state != 5) {
                if (showOverlay && overlayAnim != null && state != 24) {
                    overlayAnim.draw(i + overlayX, (j + 12 + overlayY) - drawLift + TileMap.shakeOffset, g);
                    overlayAnim.update(overlayDuration);
                }
                if (SHADOW_IMAGE != null) {
                    // During a knock-up the shadow stays at the stored ground Y, so the body rises
                    // away from it. Anchor 33 is Graphics.HCENTER|BOTTOM, and the clip limits
                    // drawing to a 24x9 box above that point.
                    if (knockback) {
                        int k = (restoreY - GameState.cameraY) + 12;
                        g.setClip(i - 12, k - 9, 24, 9);
                        g.drawImage(SHADOW_IMAGE, i, k, 33);
                    } else if (category != 38 && category != 1 && type != 8) {
                        int l = j + 12;
                        g.setClip(i - 12, l - 9, 24, 9);
                        g.drawImage(SHADOW_IMAGE, i, l, 33);
                    }
                }

                // Any state other than 5 needs a non-null currentAnim here.
                currentAnim.drawFrame(frameIndex, i, (j + 12 - drawLift) + TileMap.shakeOffset, g);
            } else if (corpseAnim != null) {
                corpseAnim.drawFrame(corpseFrame, i, j - 6, g);
            }
            if (hasBubble && bubbleAnim != null) {
                bubbleAnim.drawFrame(bubbleFrame, bubbleX - GameState.cameraX, bubbleY - GameState.cameraY + 12, g);
                if (isIntervalElapsed(bubbleDuration) && ++bubbleFrame >= bubbleAnim.frameCount) {
                    hasBubble = false;
                    bubbleAnim = null;
                }
            }
            // Labels drift up by their ticks; a finished label is released and removed without
            // advancing the index, so the next label, now at the same index, is still painted.
            if (messageCount != 0) {
                int i1 = 0;
                while (i1 < messages.size()) {
                    FloatingLabel msg = (FloatingLabel) messages.elementAt(i1);
                    if (msg.paintStep(g, i, (j - msg.ticks) - TileMap.tileHeight, 17)) {
                        msg.release();
                        messages.removeElementAt(i1);
                        continue;
                    }
                    i1++;
                }

                messageCount = messages.size();
            }
            if (hudEffect != null && hudPlaying) {
                hudEffect.draw(g, i, (j + 12) - 60, 33);
                hudEffect.update();
                if (hudEffect.isAnimationEnd()) {
                    hudEffect.release();
                    hudEffect = null;
                    hudPlaying = false;
                }
            }
            // Bar of 32x3 pixels sitting 70 pixels above the foot point, drawn only while
            // showingBar is set and the value is positive.
            if (showingBar && barValue > 0) {
                int barX = i - 16;
                int barY = (j + 12) - 70;
                g.setClip(barX, barY, 32, 3);
                g.setColor(0);
                g.fillRect(barX, barY, 32, 3);
                // fill width scaled to the 32 pixel bar
                int fill = (barValue << 5 << 10) / maxBarValue >> 10;
                // Fill is barValue*32/maxBarValue, using 10 extra fraction bits: 30 of 60 gives 16
                // pixels. A dark fill is drawn first, then a one-pixel strip in a second colour
                // along its top.
                g.setColor(39168);
                g.fillRect(barX, barY, fill, 3);
                g.setColor(65331);
                g.fillRect(barX, barY, fill, 1);
            }
            // Called each frame while active, so the displayed width catches up with barWidth one
            // pixel per draw.
            decayBar();
        }
        // The death effect is one static Frame shared by all actors, and its frame counter returns
        // to 0 when it finishes.
        if ((type == 2 || type == 3) && state == 24 && RoleData.deathEffect != null && deathEffectPending) {
            RoleData.deathEffect.draw(pixelX - GameState.cameraX, pixelY - GameState.cameraY - 12, g);
            if (isIntervalElapsed(90L) && ++RoleData.deathEffect.frame >= RoleData.deathEffect.frameCount) {
                RoleData.deathEffect.frame = 0;
                deathEffectPending = false;
            }
        }
        // Recursion draws every actor in the chain after this one, so the last link is painted on
        // top.
        if (linkedActor != null)
            linkedActor.draw(g);
    }

    /**
     * Every caller shares one lastBlinkTick, so a true for one layer in a draw pass uses up the
     * interval for the others.
     */
    final boolean isIntervalElapsed(long interval) {
        long now;
        if ((now = System.currentTimeMillis()) - lastBlinkTick >= interval) {
            lastBlinkTick = now;
            return true;
        }
        return false;
    }

    /**
     * Drops this actor's references before it is discarded. clearAll also empties the animation
     * array and the sprites table; otherwise only this actor's references are cut and their
     * contents are kept.
     */
    public final void dispose(boolean clearAll) {
        displayBar = -1;
        label = null;
        neighborOffsets = (byte[][]) null;
        currentAnim = null;
        if (clearAll) {
            if (animations != null) {
                int i = animations.length;
                for (int j = 0; j < i; j++)
                    animations[j] = null;

                animations = null;
            }
            if (sprites != null) {
                sprites.clear();
                sprites = null;
            }
        } else {
            animations = null;
            sprites = null;
        }
        actionSlots = null;
        slotCounts = null;
        if (messages != null) {
            messageCount = 0;
            messages.removeAllElements();
            messages = null;
        }
        bubbleAnim = null;
        effectAnim = null;
        hudPlaying = false;
        hudEffect = null;
        corpseAnim = null;
        System.gc();
    }

    /**
     * Starts a multi-cell slide with the caller's flags without touching state or facing; nothing
     * happens if the first step is refused by canStep.
     */
    protected final void startWalk(int dir, int steps, int speed, boolean follow, boolean blocking, boolean stopOnHit) {
        if (!GameState.canStep(tileX, tileY, dir, blocking, stopOnHit))
            return;
        slideDirection = dir;
        sliding = true;
        stepping = follow;
        slideTotal = steps;
        slideSpeed = speed;
        slideBlocking = blocking;
        slideStopOnHit = stopOnHit;
        slideSteps = 0;
        slideStartX = offsetX;
        slideStartY = offsetY;
    }

    /**
     * Slide counterpart of advanceMove: it moves slideSpeed pixels per tick, changes the tile on
     * the first tick of each cell and scrolls the camera while stepping, with
     * slideStartX/slideStartY absorbing the movement the camera cannot follow.
     */
    protected final void updateSlide() {
        slideTimer += slideSpeed;
        switch (slideDirection) {
            case 0:
                pixelY -= slideSpeed;
                if (slideTimer == slideSpeed)
                    GameState.moveActor(this, tileX, tileY - 1);
                if (stepping) {
                    int i = GameState.cameraY - slideSpeed;
                    if (!TileMap.fitsY(i) || slideStartY > 0)
                        slideStartY -= slideSpeed;
                    else
                        TileMap.setCamera(GameState.cameraX, i);
                }
                break;

            case 1:
                pixelY += slideSpeed;
                if (slideTimer == slideSpeed)
                    GameState.moveActor(this, tileX, tileY + 1);
                if (stepping) {
                    int j = GameState.cameraY + slideSpeed;
                    if (!TileMap.fitsY(j) || slideStartY < 0)
                        slideStartY += slideSpeed;
                    else
                        TileMap.setCamera(GameState.cameraX, j);
                }
                break;

            case 2:
                pixelX -= slideSpeed;
                if (slideTimer == slideSpeed)
                    GameState.moveActor(this, tileX - 1, tileY);
                if (stepping) {
                    int k = GameState.cameraX - slideSpeed;
                    if (!TileMap.fitsX(k) || slideStartX > 0)
                        slideStartX -= slideSpeed;
                    else
                        TileMap.setCamera(k, GameState.cameraY);
                }
                break;

            case 3:
                pixelX += slideSpeed;
                if (slideTimer == slideSpeed)
                    GameState.moveActor(this, tileX + 1, tileY);
                if (stepping) {
                    int l = GameState.cameraX + slideSpeed;
                    if (!TileMap.fitsX(l) || slideStartX < 0)
                        slideStartX += slideSpeed;
                    else
                        TileMap.setCamera(l, GameState.cameraY);
                }
                break;
        }
        // Each 12 pixels is one cell. The slide stops when the next cell is refused or the count
        // is reached: speed 6 with a total of 8 takes 16 ticks and 96 pixels. The player's camera
        // is then re-centred.
        if (slideTimer >= 12) {
            slideTimer = 0;
            slideSteps++;
            if (!GameState.canStep(tileX, tileY, slideDirection, slideBlocking, slideStopOnHit) || slideSteps >= slideTotal) {
                endSlide();
                if (type == 0)
                    TileMap.centerOn(this);
            }
        }
    }

    /**
     * Resets every slide flag and counter; direction and position stay where the slide left them.
     */
    final void endSlide() {
        sliding = false;
        stepping = false;
        slideBlocking = false;
        slideStopOnHit = false;
        slideTimer = 0;
        slideSteps = 0;
    }

    /**
     * Raises the drawn body 8 pixels (type 7 excepted) and starts the recover slide. actionTimer
     * is set to 28 even when startRecover refuses.
     */
    final void startFall(int dir, boolean unusedFlag, boolean shortFall) {
        if (type != 7)
            drawLift = 8;
        startRecover(dir, shortFall);
        actionTimer = 28;
    }

    /**
     * Puts the actor into state 12 with animation 6 restarted and a slide away from the hit. The
     * normal slide is 8 cells at 6 pixels per tick; shortFall gives 2 cells at 2 pixels and clears
     * turnPending. slideBlocking and slideStopOnHit keep their previous values.
     */
    public final void startRecover(int dir, boolean shortFall) {
        if (state == 12 || state == 24 || state == 16 || type == 7 || type == 10 || type == 11 || group == 0 && passive)
            return;
        if (stepCounter != 0 && !turnPending) {
            previousDirection = direction;
            turnPending = true;
        }
        direction = dir;
        state = 12;
        setAnimation((byte) 6, true);
        sliding = false;
        direction = dir;

        // face the movement direction
        if (direction == 2)
            facing = 1;
        else if (direction == 3)
            facing = 0;
        if (!GameState.canStep(tileX, tileY, 3 - GameState.oppositeDir(facing), true, false))
            return;
        sliding = true;
        stepping = false;
        if (type == 0)
            stepping = true;
        slideTotal = 8;
        slideSteps = 0;
        slideDirection = 3 - GameState.oppositeDir(facing);
        slideSpeed = 6;
        if (shortFall) {
            slideTotal = 2;
            slideSpeed = 2;
            turnPending = false;
        }
    }

    /**
     * Back to idle state and animation with actionTimer -1; lastIdleTime is set to now.
     */
    public final void respawn() {
        state = 0;
        setAnimation((byte) 0, true);
        actionTimer = -1;
        lastIdleTime = System.currentTimeMillis();
    }

    public abstract void setPosition(byte x, byte y);

    public abstract void think();

    /**
     * The full width is the screen width minus 98. On a 240-pixel screen that is 142, and hp 50 of
     * 100 gives a target of 71 pixels. The first call starts the displayed bar at full width so it
     * shrinks from there.
     */
    public final void updateBar() {
        int i = 0;
        int width = GameState.screenWidth - 86 - 10 - 2;
        if (displayBar == -1)
            displayBar = width;
        barWidth = (width * hp << 2) / baseMaxHp >> 2;
    }

    /**
     * Only shrinks: a heal that raises barWidth does not widen the displayed bar.
     */
    public final void decayBar() {
        if (displayBar == -1)
            return;
        if (displayBar > barWidth && displayBar > 0)
            displayBar--;
    }

    /**
     * Offsets are the actor's pixel distance from the screen centre, where the camera plus half
     * the screen size is the centre.
     */
    public final void updateOffsets() {
        offsetX = pixelX - (GameState.cameraX + (GameState.screenWidth >> 1));
        offsetY = pixelY - (GameState.cameraY + (GameState.screenHeight >> 1));
    }

    /**
     * Returns 2 for ids 31 to 33, 3 for 30 and 34 to 38, and 1 for any other id.
     */
    protected static byte getRange(int i) {
        switch (i) {
            default:
                return 1;

            case 31:
            case 32:
            case 33:
                return 2;

            case 30:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                return 3;
        }
    }

    /**
     * Returns a random one of the eight cells around (i, j) that is inside the grid and whose tile
     * id is not negative. The grid is twice the tile map in each axis, so tileIds is read at half
     * the coordinates.
     */
    public final byte[] pickFreeNeighbor(int i, int j) {
        if (neighborOffsets == null)
            neighborOffsets = new byte[9][2];
        // (0,0)
        neighborOffsets[0][0] = (byte) (i + 0);
        neighborOffsets[0][1] = (byte) (j + 0);
        // (-1,-1)
        neighborOffsets[1][0] = (byte) (i - 1);
        neighborOffsets[1][1] = (byte) (j - 1);
        // (0,-1)
        neighborOffsets[2][0] = (byte) (i + 0);
        neighborOffsets[2][1] = (byte) (j - 1);
        // (1,-1)
        neighborOffsets[3][0] = (byte) (i + 1);
        neighborOffsets[3][1] = (byte) (j - 1);
        // (-1,0)
        neighborOffsets[4][0] = (byte) (i - 1);
        neighborOffsets[4][1] = (byte) (j + 0);
        // (1,0)
        neighborOffsets[5][0] = (byte) (i + 1);
        neighborOffsets[5][1] = (byte) (j + 0);
        // (-1,1)
        neighborOffsets[6][0] = (byte) (i - 1);
        neighborOffsets[6][1] = (byte) (j + 1);
        // (0,1)
        neighborOffsets[7][0] = (byte) (i + 0);
        neighborOffsets[7][1] = (byte) (j + 1);
        // (1,1)
        neighborOffsets[8][0] = (byte) (i + 1);
        neighborOffsets[8][1] = (byte) (j + 1);
        // Nine random picks from indices 1 to 8 (the centre in row 0 is never chosen), and the
        // same cell may be tried more than once. It returns null if every pick fails. The returned
        // row belongs to the shared buffer, so copy it before the next call.
        int k = neighborOffsets.length;
        for (int l = 0; l < k; l++) {

            int pick = 1 + (GameState.random.nextInt() & 7);
            byte nx = neighborOffsets[pick][0];
            byte ny = neighborOffsets[pick][1];

            if (nx >= 0 && nx < (TileMap.mapCols << 1) && ny >= 0 && ny < (TileMap.mapRows << 1) && TileMap.tileIds[ny >> 1][nx >> 1] >= 0)
                return neighborOffsets[pick];
        }

        return null;
    }

    /**
     * Swaps one image of the idle animation's image list for a newly loaded file and gives that
     * single list to every animation.
     */
    public final void changeSpriteFrame(int index, String s) {
        Image[] source = animations[0].images;

        Image[] replaced = new Image[source.length];
        int j = replaced.length;
        for (int k = 0; k < j; k++)
            replaced[k] = source[k];

        // The file path is GameText.spriteDir followed by s; index must lie within the first
        // animation's image count.
        replaced[index] = ImageLoader.loadImage((new StringBuffer()).append(GameText.spriteDir).append(s).toString());
        // Each animation is first replaced by Frame.shallowCopy's result and then given the new
        // list; a null entry is skipped.
        for (int l = 0; l < animations.length; l++) {
            animations[l] = Frame.shallowCopy(animations[l]);
            if (animations[l] != null)
                animations[l].images = replaced;
        }

        // Restores the idle animation for the current facing but keeps the current frame index.
        setAnimation((byte) 0, false);
    }
}
