/*
 * Implements the player-controlled role: it builds its sprite set and skill effect frames,
 * restores or saves its stats to a data stream, and advances one tick at a time through
 * update. update is a state machine (0 idle, 1 moving, 3 attacking or casting, and several
 * animation and timing states). While idle or mid-swing it hands key codes to handleInput.
 * handleInput starts movement, melee combo swings (useCooldown), slot skills (useSkill), a paid
 * cast, helper summons and view-mode toggles. Skill levels, experience, per-skill frame delays,
 * the shared effect frames and the casting flag are static, so every instance reads and changes
 * the same values. Constructors must load state and animations before setSwordImage, which copies
 * the image array of animations[0].
 */
package dp.client.arpg.role;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Relies on many inherited fields (state, frameIndex, currentAnim, alignment, passive, hitCheck,
 * lastFrame, targetFrame) that the methods below use as one shared attack-progress record.
 */
public final class RoleData extends game.client.arpg.Actor {

    /**
     * Skill chosen by useSkill. applyHits passes it to each target, and buildFlags sets skill
     * flags only while it is non-null; finishAttack and think clear it.
     */
    private game.client.arpg.SkillData currentSkill;
    /**
     * Slot index 0..3 of the skill in progress, or -1 for none or for the paid cast;
     * playAttackEffects, buildFlags, isCoolingDown and finishAttack branch on it.
     */
    public byte attackKind;

    /**
     * Frame interval in milliseconds that tickTimer uses for melee swings and the paid cast: 110
     * after a combo step, 90 after a cast; static, so shared by every instance.
     */
    private static long castDelay = 0L;
    /**
     * Frame interval for slot 0; useSkill sets the slot intervals to 120, 120, 90 and 90 for slots
     * 0 to 3, and the second constructor resets all of them to 90.
     */
    private static long skillDelay0 = 0L;
    private static long skillDelay1 = 0L;
    private static long skillDelay2 = 0L;
    private static long skillDelay3 = 0L;

    /**
     * Limits GameState.placeActor to the first successful hit per tick; update sets it back to
     * false after each pass through the state switch.
     */
    boolean hitApplied = false;
    /**
     * Static flag raised by key 85 and cleared by finishAttack, think or the end of a knockback;
     * while it is true a second cast is refused and a one-step dash fires on frame 2.
     */
    public static boolean casting = false;

    // Skill-related static resources
    static dp.client.arpg.role.SkillEffect[] effects = null;
    /**
     * Used together with the effects array declared above, which holds the SkillEffect objects
     * built by useSkill for slots 1 and 3. tempEffect holds a fetched frame only from its load
     * until the effect is constructed, and is nulled right after.
     */
    static game.client.Frame tempEffect = null;      // temporary frame buffer
    /**
     * Effect frames are loaded once by preloadEffects and kept for the life of the process,
     * because each is loaded only while still null.
     */
    static game.client.Frame effectDash = null;
    public static game.client.Frame effectPierce = null;
    public static game.client.Frame effectSlash = null;
    /**
     * effectBurst is the frame given to the slot 0 projectile in useSkill.
     */
    public static game.client.Frame effectBurst = null;
    public static game.client.Frame deathEffect = null;
    public static game.client.Frame effectShield = null;
    public static game.client.Frame effectFlash1 = null;
    public static game.client.Frame effectFlash2 = null;
    /** Extra coins a killed monster drops. */
    public static byte[] dropBonus = new byte[1];
    /** Input and the frame throttle are on; the slot 3 attack turns it off while it plays. */
    boolean hitCheck = true;
    short maxHp;
    short maxEnergy;

    // Leveling data
    public static final short[] maxHpTable = new short[]{500,800,1100,1400, 1700};
    /**
     * maxHpTable is indexed by equipLevels[0] - 1 and maxMpTable by equipLevels[1] - 1, so only
     * levels 1 to 5 are valid. For example, level 3 gives 1100 HP and 140 MP.
     */
    public static final short[] maxMpTable = new short[]{100,120, 140, 160, 180};
    /**
     * Static and shared by all instances. readState and writeState store the levels as raw bytes,
     * and equipLevels[0] also chooses the sword image in the constructors.
     */
    public static byte[] equipLevels = new byte[]{1,1,1};
    /**
     * Written and read as one int per entry, right after equipLevels.
     */
    public static int[] equipPoints = new int[]{0,0,0};
    /**
     * skillLevels[0] is added to 4 to form the last argument of the slot 0 projectile, so level
     * 1 passes 5.
     */
    public static byte[]skillLevels=new byte[]{1,1,1,1};
    public static  int[] skillPoints=new int[]{0,0,0,0};

    public static final int[] weaponPointLimits = new int[]{100, 180, 250, 400};
    public static final int[] armorPointLimits   = new int[]{30, 60, 120, 250};
    public static final int[] skillPointLimits = new int[]{20, 40, 60, 80};

    /**
     * Text placed before a reward's label in the pickup message built by gatherNearby.
     */
    String gatherPrefix= "获取 ";
    /**
     * Built as "r" plus group (stream constructor) or "r" plus category (second constructor).
     * While idle, a quest variable under this key is removed and that tick's input is skipped.
     */
    String cacheKey;
    /**
     * Set when slot 3 releases its main effect on its last frame; finishAttack then starts state
     * 54 instead of going idle.
     */
    boolean awaitingAttack;
    /**
     * Time of the last pickup; gatherNearby ignores tiles for 500 ms after it.
     */
    long lastGatherTime;
    /**
     * Built by slot 0 in useSkill and handed to GameState.addProjectile on attack frame 5.
     */
    CountdownEffect projectile;
    /**
     * Slot 3's second effect. finishAttack queues it, and state 54 waits until it has played all
     * its frames before the animation continues.
     */
    dp.client.arpg.role.SkillEffect secondaryHit;
    /**
     * Scratch table given to Frame.loadSprites when a skill loads its effect; it is cleared right
     * after the needed frame is taken out, so it holds nothing between casts.
     */
    public static Hashtable effectCache = new Hashtable();
    /**
     * Combo window: after a melee swing ends, finishAttack sets this flag and stamps pendingTime.
     * update then waits 100 ms for the next key before returning to idle.
     */
    boolean pendingAttack;
    long pendingTime;
    /**
     * Sprite set and frame key of the slot 3 main effect (A) and of the slot 1 effect (B).
     */
    String skillEffectA="ef26";
    String skillEffectKeyA="ef26_0";
    String skillEffectB="ef27";
    String skillEffectKeyB="ef27_0";
    /**
     * Timestamp last read by tickTimer.
     */
    long nowTime;

    /**
     * Restores a role from a stream written by writeState. readState must run first, because reset
     * uses the category it reads and initStats uses the skill levels it fills in.
     */
    public RoleData(DataInputStream stream) throws IOException {

        this.readState(stream);
        // Load animations
        this.think();
        // Step size 4 matches the one handleInput uses for directions 0 and 1; directions 2 and 3
        // use 6.
        this.defaultStep = 4;
        System.gc();

        // Replaces the HP and energy limits just read from the stream with the table values, and
        // sets hp and energy to the inherited maxima.
        this.initStats();

        preloadEffects();
        // Script variable key = "r" + group

        StringBuffer gcBuf = game.client.arpg.GameState.textBuffer;
        gcBuf.setLength(0);
        // The shared text buffer is emptied first because other code appends to it; group 3 gives
        // the key "r3".
        this.cacheKey = gcBuf.append("r").append(this.group).toString();

        // Swap in the sword image matching the current level
        if (equipLevels[0] > 1) {
            // For example, equipLevels[0] of 3 calls setSwordImage(1, 2), which loads "sword_2"
            // into image slot 1 of every animation. This has to follow reset, which fills
            // animations[0].
            this.setSwordImage(1, equipLevels[0] - 1);
        }
        System.gc();
    }


    /**
     * Builds a new role with no saved stream. layer comes from the first byte of petData, so
     * petData must hold at least one element.
     */
    public RoleData(byte category, String name, byte petType, byte[] petData) {
        super(category, petType, (byte) 0, name);
        this.mode = 1;
        this.layer = petData[0];
        // These delays are static, so building this role resets the skill and cast intervals of
        // every instance to 90 ms.
        castDelay = 90L;
        skillDelay0 = 90;
        skillDelay1 = 90;
        skillDelay2 = 90;
        skillDelay3 = 90;
        this.think();
        this.defaultStep = 4;
        System.gc();
        // Four empty skill slots. useSkill and key 84 look skills up by the ids stored here, so
        // they start at id 0.
        this.actionSlots = new byte[4];
        this.initStats();

        preloadEffects();
        // Script variable key = "r" + role category

        StringBuffer gcBuf = game.client.arpg.GameState.textBuffer;
        gcBuf.setLength(0);
        // Unlike the stream constructor, this key uses category rather than group.
        this.cacheKey = gcBuf.append("r").append(category).toString();

        // Swap in the sword image matching the current level
        if (equipLevels[0] > 1) {
            this.setSwordImage(1, equipLevels[0] - 1);
        }
        System.gc();
    }

    /**
     * Loads the slide image and each shared effect frame only while its static field is null, so
     * later roles reuse the first load. Each set is loaded by name with no cache table, and its
     * first frame is taken under the name plus "_0".
     */
    private static void preloadEffects() {
        // Pre-load skill graphics
        if (game.client.arpg.GameScreen.slideImage == null) {
            game.client.arpg.GameScreen.slideImage = dp.client.ImageLoader.loadImage("/face00");
        }
        // Collects garbage between loading the slide image and loading the effect sprites.
        System.gc();
        if(effectSlash==null){
            game.client.Frame.loadSprites("ef12", null);
            effectSlash = game.client.Frame.getSprite("ef12_0", false);
        }
        if (effectDash == null) {
            game.client.Frame.loadSprites("ef31", null);
            effectDash = game.client.Frame.getSprite("ef31_0", false);
        }
        if(effectPierce==null){
            game.client.Frame.loadSprites("ef13", null);
            effectPierce = game.client.Frame.getSprite("ef13_0", false);
        }
        if (effectFlash1 == null) {
            game.client.Frame.loadSprites("ef1", null);
            effectFlash1 = game.client.Frame.getSprite("ef1_0", false);
        }
        if (effectFlash2 == null) {
            game.client.Frame.loadSprites("ef2", null);
            effectFlash2 = game.client.Frame.getSprite("ef2_0", false);
        }
        if(effectBurst==null){
            game.client.Frame.loadSprites("ef32", null);
            effectBurst=game.client.Frame.getSprite("ef32_0",false);
        }
        if(deathEffect==null){
            game.client.Frame.loadSprites("ef33",null);
            deathEffect=game.client.Frame.getSprite("ef33_0",false);
        }
        if(effectShield==null){
            game.client.Frame.loadSprites("ef34",null);
            effectShield=game.client.Frame.getSprite("ef34_0",false);
        }
        System.gc();

    }
    /**
     * Sets the limits from the skill level tables. For example, levels 1 and 1 give maxHp 500 and
     * maxEnergy 100. The base limits are fixed at 4200 and 100, and a level outside 1..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void initStats() {
        this.maxHp = maxHpTable[equipLevels[0] - 1];
        this.maxEnergy = maxMpTable[equipLevels[1] - 1];
        this.baseMaxHp = 4200;
        this.baseMaxEnergy = 100;
        this.hp = super.getMaxHp();
        this.energy = super.getMaxEnergy();
    }

    /**
     * Call after raising equipLevels[0]; current hp is left as it is.
     */
    public final void refreshMaxHp() {
        this.maxHp = maxHpTable[equipLevels[0] - 1];
    }

    /**
     * Same as refreshMaxHp, but for energy and equipLevels[1].
     */
    public final void refreshMaxMp() {
        this.maxEnergy = maxMpTable[equipLevels[1] - 1];
    }

    /**
     * Looks up the skill whose id is stored in the slot, then stores that skill's level field as
     * the slot's new id; a level of -1 leaves the slot unchanged.
     */
    public final void applySkillLevel(byte slot) {
        game.client.arpg.SkillData skill;
        if((skill = game.client.arpg.SkillData.findSkill(this.actionSlots[slot])).nextLevelId != -1) {
            this.actionSlots[slot] = skill.nextLevelId;
        }
    }

    /**
     * Fills animation slots 0..29 in pairs. Each even slot n comes from sprite set "r" plus
     * category under key "r<category>_n". The odd slot n+1 is built from it by copyTransformed
     * with mode 2 and registered in Frame.spriteCache under "r<category>_<n+1>". Slots 30..39 stay
     * null.
     */
    public final void think() {
        // Forty slots. finishAttack reads slots 26 and 27 by facing, and playAction reads the slot
        // given by GameState.getFrameIndex.
        this.animations = new game.client.Frame[40];

        // The shared buffer is emptied before every key is built, because each append chain would
        // otherwise extend the previous key.
        StringBuffer gcBuf = game.client.arpg.GameState.textBuffer;
        gcBuf.setLength(0);
        gcBuf.append("r").append(this.category);
        game.client.Frame.loadSprites(gcBuf.toString(), null);
        gcBuf.setLength(0);
        // For category 0 this fetches "r0_0" without loading anything new, since the whole set was
        // loaded just above.
        this.animations[0] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(0).toString(), false);
        // Odd slots are never read from the sprite set; each is derived from the even slot before
        // it. For example, slot 5 comes from slot 4 and is cached as "r0_5".
        this.animations[1] = game.client.Frame.copyTransformed(this.animations[0], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(1).toString(), this.animations[1]);
        gcBuf.setLength(0);
        this.animations[2] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(2).toString(), false);
        this.animations[3] = game.client.Frame.copyTransformed(this.animations[2], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(3).toString(), this.animations[3]);
        gcBuf.setLength(0);
        this.animations[4] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(4).toString(), false);
        this.animations[5] = game.client.Frame.copyTransformed(this.animations[4], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(5).toString(), this.animations[5]);
        gcBuf.setLength(0);
        this.animations[6] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(6).toString(), false);
        this.animations[7] = game.client.Frame.copyTransformed(this.animations[6], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(7).toString(), this.animations[7]);
        gcBuf.setLength(0);
        this.animations[8] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(8).toString(), false);
        this.animations[9] = game.client.Frame.copyTransformed(this.animations[8], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(9).toString(), this.animations[9]);
        gcBuf.setLength(0);
        this.animations[10] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(10).toString(), false);
        this.animations[11] = game.client.Frame.copyTransformed(this.animations[10], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(11).toString(), this.animations[11]);
        gcBuf.setLength(0);
        this.animations[12] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(12).toString(), false);
        this.animations[13] = game.client.Frame.copyTransformed(this.animations[12], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(13).toString(), this.animations[13]);
        gcBuf.setLength(0);
        this.animations[14] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(14).toString(), false);
        this.animations[15] = game.client.Frame.copyTransformed(this.animations[14], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(15).toString(), this.animations[15]);
        gcBuf.setLength(0);
        this.animations[16] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(16).toString(), false);
        this.animations[17] = game.client.Frame.copyTransformed(this.animations[16], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(17).toString(), this.animations[17]);
        gcBuf.setLength(0);
        this.animations[18] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(18).toString(), false);
        this.animations[19] = game.client.Frame.copyTransformed(this.animations[18], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(19).toString(), this.animations[19]);
        gcBuf.setLength(0);
        this.animations[20] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(20).toString(), false);
        this.animations[21] = game.client.Frame.copyTransformed(this.animations[20], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(21).toString(), this.animations[21]);
        gcBuf.setLength(0);
        this.animations[22] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(22).toString(), false);
        this.animations[23] = game.client.Frame.copyTransformed(this.animations[22], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(23).toString(), this.animations[23]);
        gcBuf.setLength(0);
        this.animations[24] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(24).toString(), false);
        this.animations[25] = game.client.Frame.copyTransformed(this.animations[24], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(25).toString(), this.animations[25]);
        gcBuf.setLength(0);
        this.animations[26] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(26).toString(), false);
        this.animations[27] = game.client.Frame.copyTransformed(this.animations[26], 2);
        gcBuf.setLength(0);
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(27).toString(), this.animations[27]);
        gcBuf.setLength(0);
        this.animations[28] = game.client.Frame.getSprite(gcBuf.append("r").append(this.category).append("_").append(28).toString(), false);
        this.animations[29] = game.client.Frame.copyTransformed(this.animations[28], 2);
        gcBuf.setLength(0);
        // Slot 29 is the last one filled; slot 28 and this copy form the last pair.
        game.client.Frame.spriteCache.put(gcBuf.append("r").append(this.category).append("_").append(29).toString(), this.animations[29]);
    }

    /**
     * Faces the given direction and returns to the idle state.
     *
     * @param dir int - direction index
     */
    public final void playAction(int dir) {
        // Directions 2 and 3 also set facing (2 gives 1, 3 gives 0); directions 0 and 1 keep the
        // current facing.
        this.direction = dir;
        if (this.direction == 2) {
            this.facing= 1;
        } else if (this.direction == 3) {
            this.facing = 0;
        }

        // Back to animation 0 in state 0. When the role is reversed, currentAnim is then
        // overridden with the frame that getFrameIndex picks for the direction.
        this.setAnimation((byte)0, true);
        this.state = 0;
        if (this.reversed) {
           this.currentAnim =this.animations[game.client.arpg.GameState.oppositeDir(dir)];
        }

        // Clearing moving matters because the state 0 branch of update skips pickup and input
        // while it is true.
        this.moving = false;
    }

    /**
     * Per-tick update, where input is the current key code. It first lets the combo counter lapse,
     * then either plays out a knockback animation or runs a pending turn, the combo window or the
     * state switch.
     */
    public final void update(int input) {
        long currentTime;
        // alignment counts combo swings. If more than 1000 ms pass since the last swing stamped
        // lastIdleTime, the next swing starts again from the first step.
        if (this.alignment != 0) {
            currentTime = System.currentTimeMillis();
            if (currentTime - this.lastIdleTime > 1000L) {
                this.alignment= 0;
            }
        }

        // The slide is advanced before the animation so a held frame keeps following the movement.
        if(this.sliding) {
            super.updateSlide();
        }
        // Animating branch: once frameIndex runs past the frame count, a sliding role holds its
        // last frame. Otherwise the knockback ends and the cast, skill and combo state is cleared.
        if (this.animating) {
            this.animateAttack();
            if (this.frameIndex >= this.currentAnim.frameCount) {
                if (this.sliding) {
                    --this.frameIndex;
                    return;
                }
                this.frameIndex = 0;
                this.stop();
                this.casting = false;
                this.passive = false;
                this.alignment = 0;
            }
        } else {
            // A pending turn switches to walking (state 1, animation 2) in the previous direction,
            // except in states 12, 16, 24 and 28, which keep it pending.
            if (this.turnPending && this.state != 12 && this.state != 16 && this.state != 28 && this.state != 24) {
                this.direction = this.previousDirection;
                this.state = 1;
                this.setAnimation((byte)2, true);
                this.turnPending=false;
            }

            // Combo window: a finished melee swing (passive false) with pendingAttack set waits up
            // to 100 ms. For example, a key at 60 ms reaches handleInput and can start the next
            // swing; with no key by 100 ms the role goes idle.
            if(this.state==3 && !this.passive && this.pendingAttack) {
                currentTime = System.currentTimeMillis();
                if(currentTime - this.pendingTime > 100L) {
                    this.playAction(this.direction);
                    this.pendingAttack=false;
                } else {
                    if(!this.sliding) {
                        this.handleInput(input);
                    }
                }
            } else {
                // State switch. Only states 0, 1, 3, 12, 16, 24, 28, 32, 36, 50 and 54 do any
                // work.
                switch(this.state) {
                    case 0:
                        // Idle priority: queued commands first, then pending commands, then the
                        // quest variable under cacheKey, then the moving check, and only then
                        // pickups and key input.
                        if (!this.commands.isEmpty()) {
                            super.runEvent(this.commands);
                            break;
                        }
                        if (!this.pendingCommands.isEmpty()) {
                            super.runEvent(this.pendingCommands);
                            break;
                        }
                        // The quest variable is removed and the rest of this idle tick is skipped,
                        // so script code can swallow one tick of input by setting it.
                        if (game.client.arpg.QuestScript.hasVariable(this.cacheKey)) {
                            game.client.arpg.QuestScript.removeVariable(this.cacheKey);
                            break;
                        }
                        if (this.moving) {
                            break;
                        }
                        this.gatherNearby();
                        if (!this.sliding) {
                           this.handleInput(input);
                        }
                        // When handleInput left the role idle, updateIdle runs unless frameReset
                        // is set, in which case animateSlow runs instead.
                        if (this.state == 0) {
                            if (!this.frameReset) {
                                this.resetAnimation();
                                break;
                            }
                            super.animateSlow();
                        }
                        break;
                    case 1:
                        super.advanceMove();
                        break;
                    default:
                        break;
                    // Attack and skill state. Skills run frame-triggered effects and melee swings
                    // take combo input; then the frame throttle, the end check and the hit test
                    // follow in that order.
                    case 3:
                        if (this.passive) {
                            this.playAttackEffects();
                        } else {
                            this.handleIdle(input);
                        }

                        // isCoolingDown returns true until the frame interval passes. When it
                        // passes, tickTimer has already advanced frameIndex, so the end check and
                        // the hit test see the new frame.
                        if (this.isCoolingDown()) {
                            return;
                        }

                        // Past the last frame: finishAttack decides between idle, the combo window
                        // and the slot 3 follow-up state.
                        if (this.frameIndex >= this.currentAnim.frameCount) {
                            this.finishAttack();
                            return;
                        }

                        this.applyHits(this.buildFlags());
                        break;
                    // At the second-to-last frame this moves to state 28 if nextState asks for it,
                    // and otherwise to state 24, stamping lastBlinkTick.
                    case 12:
                        animateFast();
                        if (frameIndex >= currentAnim.frameCount - 1) {
                            if (actionTimer == 28) {
                                state = 28;
                                break;
                            }
                            state = 24;
                            deathTime = System.currentTimeMillis();
                        }
                        break;
                    // Plays out the animation, then returns to idle with drawLift set to 0.
                    case 16:
                        animateFast();
                        if (frameIndex >= this.currentAnim.frameCount) {
                            this.state = 0;
                            this.playAction(this.direction);
                            this.drawLift = 0;
                        }
                        break;
                    // Waits 500 ms from lastBlinkTick. With hp at 0 or below the role is removed
                    // and the result scroll starts; otherwise it respawns with the combo reset.
                    case 24:
                        if(System.currentTimeMillis() - this.deathTime >= 500L) {
                            if(this.hp<=0) {
                                game.client.arpg.GameState.removeRole(this);
                                game.client.arpg.GameState.startResultScroll();
                            } else {
                                this.respawn();
                                this.alignment= 0;
                            }
                        }
                        break;
                    // Lowers drawLift by 2 on each tick that GameScreen's 30 ms cooldown allows.
                    // For example, 10 goes through 8, 6, 4, 2 and 0, and the next allowed tick
                    // moves to state 24.
                    case 28:
                        if (game.client.arpg.GameScreen.instance.tickCooldown(30)) {
                            if (this.drawLift <= 0) {
                                this.drawLift = 0;
                                this.state = 24;
                                this.deathTime = System.currentTimeMillis();
                            } else {
                                this.drawLift -= 2;
                            }
                        }
                        break;
                    // Advances frames every 90 ms. At the second-to-last frame it goes idle with
                    // moving still true, so idle ticks skip input until playAction clears the
                    // flag.
                    case 32:
                        super.advanceFrame(90L);
                        if (this.frameIndex >= this.currentAnim.frameCount - 1) {
                            this.state= 0;
                            this.moving= true;
                        }
                        break;
                    // Steps the role's frame at the effect's own interval, never past the last
                    // frame, and returns to idle once effects[0] has shown all its frames.
                    case 36:
                        if (this.effects != null) {
                            if (game.client.arpg.GameScreen.instance.tickCooldown(this.effects[0].interval)) {
                                if (this.frameIndex < this.currentAnim.frameCount - 1) {
                                    this.frameIndex++;
                                }
                            }
                            if(this.effects[0].frameIndex == this.effects[0].animation.frameCount) {
                                this.effects= null;
                                this.state=0;
                                this.playAction(this.direction);
                            }
                        }
                        break;
                    // After advancing at 90 ms, the state 54 code below also runs in the same
                    // tick.
                    case 50:
                        super.advanceFrame(90L);
                        if (this.frameIndex >= this.currentAnim.frameCount - 1) {
                            this.playAction(this.direction);
                        }
                        // falls through
                    case 54:
                        // Draws the stat bar once, on frame 0; finishAttack set lastFrame to -1,
                        // so the first pass through frame 0 triggers it.
                        if (this.frameIndex == 0 && this.lastFrame != this.frameIndex) {
                            game.client.arpg.GameState.startFade(0xffffff, 0x666666, 0,
                                    this.pixelY - game.client.arpg.GameState.cameraY - 12, game.client.arpg.GameState.screenWidth,
                                    this.pixelY - game.client.arpg.GameState.cameraY - 12, 4, 1);
                            this.lastFrame = this.frameIndex;
                        }
                        // Wait until the secondary effect has finished playing
                        if (this.secondaryHit != null && this.secondaryHit.animation != null
                                && this.secondaryHit.frameIndex < this.secondaryHit.animation.frameCount) {
                            // Nothing advances until the secondary effect has played all its
                            // frames, which keeps the animation in step with it.
                            return;
                        }
                        // Turns the frame throttle and key input back on; they were turned off
                        // when state 54 began.
                        this.hitCheck = true;
                        // Advances the follow-up animation every 120 ms, then goes idle and drops
                        // the secondary effect at its end.
                        super.advanceFrame(120L);
                        if (this.frameIndex >= this.currentAnim.frameCount) {
                            this.playAction(this.direction);
                            this.secondaryHit = null;
                        }
                        break;
                }

                // Reset after every pass through the switch, so the next tick can place a hit
                // target again.
                this.hitApplied = false;
            }
        }
    }

    /**
     * Hit test for the current attack frame. The frame's four signed pixel bounds are turned into
     * a range of grid cells, and every actor of type 2, 3, 6, 7 or 11 in that range is attacked,
     * with the three flags from buildFlags passed along.
     */
    private void applyHits(boolean[] flags) {
        boolean knockDown = flags[0];
        boolean pushBack = flags[1];
        boolean launch = flags[2];

        byte xStart = this.currentAnim.frameInfo[this.frameIndex][0];
        byte xEnd = this.currentAnim.frameInfo[this.frameIndex][1];
        byte yStart = this.currentAnim.frameInfo[this.frameIndex][2];
        byte yEnd = this.currentAnim.frameInfo[this.frameIndex][3];
        // All-zero bounds mean this frame has no hitbox.
        if (xStart == 0 && xEnd == 0 && yStart == 0 && yEnd == 0) {
            return;
        }

        // Check each frame only once
        if (this.targetFrame == this.frameIndex) {
            return;
        }
        this.targetFrame = this.frameIndex;

        // Convert pixel hitbox to grid cell range
        int colStart = (xStart < 0 ? xStart - 6 : xStart + 6) / 12 + this.tileX;
        int colEnd   = (xEnd < 0 ? xEnd - 6 : xEnd + 6) / 12 + this.tileX;
        int rowStart = (yStart < 0 ? yStart : yStart + 12) / 12 + this.tileY;
        int rowEnd   = (yEnd < 0 ? yEnd : yEnd + 12) / 12 + this.tileY;

        boolean hitResult = false;

        // tileGrid is indexed up to twice the map's row and column counts. Negative cells are
        // skipped with continue rather than break, because later rows or columns of the range may
        // be valid.
        for (int row = rowStart; row <= rowEnd && row < game.client.arpg.TileMap.mapRows << 1; row++) {
            if (row < 0) {
                continue;
            }
            for (int col = colStart; col <= colEnd && col < game.client.arpg.TileMap.mapCols << 1; col++) {
                if (col < 0) {
                    continue;
                }
                game.client.arpg.Actor target = game.client.arpg.GameState.tileGrid[row][col];
                if (target == null) {
                    continue;
                }
                if (target.type == 2 || target.type == 3 || target.type == 6 || target.type == 7 || target.type == 11) {
                    // The damage comes from GameState.calcDamage for this target and role; the
                    // skill is null for melee swings and the paid cast.
                    hitResult = target.attack(this, game.client.arpg.GameState.directionTo(target, this), this.currentSkill, knockDown, pushBack, launch);
                }
                // Only the first successful hit in a tick is placed, because hitApplied stays true
                // until update clears it.
                if (hitResult && !this.hitApplied) {
                    game.client.arpg.GameState.setHover(target, false);
                    this.hitApplied = true;
                }
            }
        }
    }

    /**
     * Maps a key code to an action: 1, 2, 4 and 8 move in directions 0 to 3, 16 swings, 80, 81 and
     * 83 use a skill or summon, 84 starts the slot 3 slide, 85 casts and 87 toggles the view mode.
     * Keys are ignored while a quest script is evaluating or while hitCheck is off.
     */
    private void handleInput(int key) {
        if (game.client.arpg.QuestScript.isEvaluating() || !hitCheck){
            return;
        }
        switch(key) {
            case 1:
                // A press moves only if the role already faces that way and GameState.canMoveTo
                // allows the step. Otherwise it just turns the role with playAction, so the first
                // press turns and the next one moves.
                if(this.direction == 0 && game.client.arpg.GameState.canStep(this.tileX, this.tileY, 0, false, false)) {
                    this.defaultStep=4;
                    this.startMove(this.defaultStep, 0);
                    this.stepping=true;
                    super.advanceMove();
                } else {
                    this.playAction(0);
                }

               // Any move or turn resets the combo counter.
               this.alignment= 0;
                return;
            case 2:
                if(this.direction == 1 && game.client.arpg.GameState.canStep(this.tileX, this.tileY, 1, false, false)) {
                    this.defaultStep= 4;
                    this.startMove(this.defaultStep, 1);
                    this.stepping=true;
                    super.advanceMove();
                } else {
                    this.playAction(1);
                }

                this.alignment= 0;
                return;
            case 4:
                if(this.direction == 2 && game.client.arpg.GameState.canStep(this.tileX, this.tileY, 2, false, false)) {
                    this.defaultStep= 6;
                    this.startMove(this.defaultStep, 2);
                    this.stepping=true;
                    super.advanceMove();
                } else {
                    this.playAction(2);
                }

                this.alignment= 0;
                return;
            case 8:
                if(this.direction == 3 && game.client.arpg.GameState.canStep(this.tileX, this.tileY, 3, false, false)) {
                    this.defaultStep= 6;
                    this.startMove(this.defaultStep, 3);
                    this.stepping=true;
                    super.advanceMove();
                } else {
                    this.playAction(3);
                }

                this.alignment= 0;
                return;
            case 16:
                // The swing key is ignored while QuestScript.mode is already 1.
                if(game.client.arpg.QuestScript.mode ==1) return;
                game.client.arpg.QuestScript.resetMode((byte)1);
                // If selectQuest returns true the press is used by the script and no swing
                // happens; otherwise the script restarts and a combo swing begins.
                if(game.client.arpg.QuestScript.selectQuest()){
                    return;
                }
                game.client.arpg.QuestScript.restart();
                useCooldown();
                return;
            case 80:
                // Skill and summon keys apply only to category 0 roles.
                if(this.category != 0) {
                    return;
                }

                // In view mode 0 this key uses skill slot 0. In view mode 1 it summons helper role
                // 2, if playerStats[7] is above zero, sceneMode is 0 and that role is not already
                // present.
                if(game.client.arpg.GameScreen.viewMode == 0) {
                    this.useSkill((byte)0, false);
                } else if(game.client.arpg.GameScreen.viewMode == 1 && game.client.arpg.GameState.playerStats[7] > 0 && game.client.arpg.GameState.spawnCount == 0) {
                    game.client.arpg.Actor existing = game.client.arpg.GameState.getRoleById((byte)2);
                    if (existing == null) {
                        // Hero resources are opened only long enough to read record 2 for the new
                        // role, and are released after it is registered.
                        Hero.initResources();
                        String[] itemData = Hero.readRecord(2);
                        AiRole mabaMonster = new AiRole("米巴", (byte) 2, (byte) 0, (byte) 0, itemData, false);
                        mabaMonster.sizeClass = 2;
                        game.client.arpg.EventActions.pushRole(mabaMonster);
                        game.client.arpg.GameState.registerActor(mabaMonster, true);
                        mabaMonster.startDeath();
                        Hero.releaseResources();

                        // A summon uses up one of the stored count and switches back to view mode
                        // 0.
                        --game.client.arpg.GameState.playerStats[7];
                        game.client.arpg.GameScreen.viewMode = 0;
                    }
                }
                dp.client.ImageLoader.clearKeyState();
                return;
            // Same as key 80, but uses slot 1 or summons role 1 as a Monster, counted by
            // playerStats[8].
            case 81:
                if(this.category != 0){
                    return;
                }

                if(game.client.arpg.GameScreen.viewMode == 0) {
                    this.useSkill((byte)1,false);
                } else if(game.client.arpg.GameScreen.viewMode == 1 && game.client.arpg.GameState.playerStats[8] > 0 && game.client.arpg.GameState.spawnCount == 0) {
                    game.client.arpg.Actor existing = game.client.arpg.GameState.getRoleById((byte)1);
                    if (existing == null) {
                        Hero.initResources();
                        String[] itemData = Hero.readRecord(1);
                        Monster caribMonster = new Monster("莉莉", (byte) 1, (byte) 0, (byte) 0, itemData, false);
                        caribMonster.sizeClass = 1;
                        game.client.arpg.EventActions.pushRole(caribMonster);
                        game.client.arpg.GameState.registerActor(caribMonster, true);
                        caribMonster.startDeath();
                        Hero.releaseResources();

                        --game.client.arpg.GameState.playerStats[8];
                        game.client.arpg.GameScreen.viewMode = 0;
                    }
                }
                dp.client.ImageLoader.clearKeyState();
                return;
            // Same as key 80, but uses slot 2 or summons role 3, counted by playerStats[9].
            case 83:
                if(this.category != 0) {
                    return;
                }

                if(game.client.arpg.GameScreen.viewMode == 0) {
                    this.useSkill((byte)2, false);
                } else if(game.client.arpg.GameScreen.viewMode == 1 && game.client.arpg.GameState.playerStats[9] > 0 && game.client.arpg.GameState.spawnCount == 0) {
                    game.client.arpg.Actor existing = game.client.arpg.GameState.getRoleById((byte)3);
                    if (existing == null) {
                        Hero.releaseResources();
                        Hero.initResources();
                        String[] itemData = Hero.readRecord(3);
                        AiRole magicStaff = new AiRole("地战王", (byte) 3, (byte) 0, (byte) 0, itemData, false);
                        magicStaff.sizeClass = 3;
                        game.client.arpg.EventActions.pushRole(magicStaff);
                        game.client.arpg.GameState.registerActor(magicStaff, true);
                        magicStaff.startDeath();
                        Hero.releaseResources();
                        --game.client.arpg.GameState.playerStats[9];
                        game.client.arpg.GameScreen.viewMode = 0;
                    }
                }
                dp.client.ImageLoader.clearKeyState();
                return;
            // Slot 3 is not started here. The key checks energy against the power of the skill in
            // actionSlots[3], then starts the GameScreen slide from the left edge (facing 0) or
            // the right edge (facing 1), with step 2.
            case 84:
                if(this.category != 0) {
                    return;
                }
                if(game.client.arpg.GameScreen.viewMode == 0) {
                    game.client.arpg.SkillData skill;
                    // Not enough energy shows message 8 and clears the key without starting the
                    // slide.
                    if((skill = game.client.arpg.SkillData.findSkill(this.actionSlots[3])).power > this.energy) {
                        super.addMessage((byte)8, 0, null);
                        dp.client.ImageLoader.clearKeyState();
                        return;
                    }

                    if(game.client.arpg.GameScreen.slideImage == null) {
                        game.client.arpg.GameScreen.slideImage = dp.client.ImageLoader.loadImage("/face00");
                    }
                    if (game.client.arpg.GameState.player.facing == 0) {
                        game.client.arpg.GameScreen.slideStep = 2;
                        game.client.arpg.GameScreen.slideX = 0;
                    } else if (game.client.arpg.GameState.player.facing == 1) {
                        game.client.arpg.GameScreen.slideStep = 2;
                        game.client.arpg.GameScreen.slideX = game.client.arpg.GameState.screenWidth;
                    }
                    game.client.arpg.GameScreen.sliding = true;
                } else {
                    // In view mode 1 the key opens the browse panel instead.
                    game.client.arpg.GameScreen.instance.showBrowsePanel();
                }
                dp.client.ImageLoader.clearKeyState();
                return;
            // Paid cast: refused while another cast is running. It costs 25 energy; for example,
            // 30 energy leaves 5, while 20 shows message 8 and falls to the key clear at the end.
            case 85:
                if(this.category != 0){
                    return;
                }
                if(casting){
                    return;
                }
                if(this.energy-25<0) {
                    super.addMessage((byte)8, 0, null);
                    break;
                }
                this.energy -= 25;
                game.client.arpg.GameState.updatePlayerSpeed();
                // The cast uses action 24 in state 3 with passive set and attackKind -1.
                // isCoolingDown therefore times it with castDelay, and playAttackEffects and
                // buildFlags act on frame 2.
                this.startAction((byte) 24);
                this.state = 3;
                casting = true;
                this.passive = true;
                this.attackKind = -1;
                this.lastFrame = -1;
                dp.client.ImageLoader.clearKeyState();
                this.pendingAttack = false;
                this.alignment = 0;
                castDelay = 90L;
                return;
            case 87:
                // Toggles view mode between 0 and 1; any other value is left unchanged.
                if (game.client.arpg.GameScreen.viewMode == 0) {
                    game.client.arpg.GameScreen.viewMode = 1;
                    break;
                }
                if(game.client.arpg.GameScreen.viewMode == 1) {
                    game.client.arpg.GameScreen.viewMode = 0;
                }
                break;
            default:
                return;
        }
        // Reached only by cases that break instead of returning, so their key press is not seen
        // again on the next tick.
        dp.client.ImageLoader.clearKeyState();
    }

    /**
     * One combo swing. Counter values 0 to 3 choose actions 8, 10, 12 and 14; the counter then
     * rises by one, capped at 4. After the fourth swing the counter sits at 4, which turns on the
     * finisher dash, flag and return to idle.
     */
    private void useCooldown() {
        switch(this.alignment) {
            case 0:
                this.startAction((byte)8);
                break;
            case 1:
                this.startAction((byte)10);
                break;
            case 2:
                this.startAction((byte)12);
                break;
            case 3:
                this.startAction((byte)14);
        }

        ++this.alignment;
        if(this.alignment > 4) {
            this.alignment = 4;
        }

        // Swing frames advance every 110 ms, and lastIdleTime starts the 1000 ms timer after which
        // update resets the combo.
        castDelay = 110L;
        this.lastIdleTime = System.currentTimeMillis();
        // State 3 with lastFrame -1, so frame-triggered events can fire on the new swing's first
        // frames.
        this.state = 3;
        this.lastFrame = -1;
        this.pendingAttack=false;
    }

    /**
     * Sets the animation and clears animating, so update runs the state switch rather than the
     * knockback branch.
     */
    private void startAction(byte pat) {
        this.setAnimation(pat, true);
        this.animating = false;
    }

    /**
     * @param slotIndex which skill to use
     * @param free      whether it costs MP or not
     */
    public final void useSkill(byte slotIndex, boolean free) {
        // slotIndex must be 0..3 because actionSlots has four entries.
        game.client.arpg.SkillData skill = game.client.arpg.SkillData.findSkill(this.actionSlots[slotIndex]);

        // Check MP cost unless this is a free cast
        if (!free && this.energy < skill.power) {
            // When the cast is not free and energy is below the skill's power, message 8 is shown
            // and nothing else changes.
            super.addMessage((byte) 8, 0, null);
            dp.client.ImageLoader.clearKeyState();
            return;
        }

        // Attach visual effect based on which skill slot was used
        switch (slotIndex) {
            // Every slot first asks GameScreen.canUseSkill. On refusal it returns before any
            // energy is spent or state is changed; on approval it stamps the slot's start time and
            // cooling state.
            case 0:
                if (!game.client.arpg.GameScreen.instance.canUseSkill(skill, slotIndex)) {
                    return;
                }
                game.client.arpg.GameScreen.instance.slotTimes[slotIndex] = System.currentTimeMillis();
                game.client.arpg.GameScreen.instance.slotStates[slotIndex] = game.client.arpg.GameScreen.slotCooling;
                // Slot 0 uses action 16 with 120 ms frames. Its projectile is built now and
                // released on frame 5 by playAttackEffects.
                this.startAction((byte) 16);
                skillDelay0 = 120;
                this.projectile = null;
                this.projectile = new CountdownEffect(this,effectBurst, this.tileX, this.tileY, 120, false, true, 4+skillLevels[0]);
                if (!free) {
                    this.energy -= skill.power;
                }
                break;
            case 1:
                if (!game.client.arpg.GameScreen.instance.canUseSkill(skill, slotIndex)) {
                    return;
                }
                game.client.arpg.GameScreen.instance.slotTimes[slotIndex] = System.currentTimeMillis();
                game.client.arpg.GameScreen.instance.slotStates[slotIndex] = game.client.arpg.GameScreen.slotCooling;
                this.startAction((byte) 18);
                skillDelay1 = 120;
                // Loads the slot 1 effect into the scratch table, rewinds its first frame to 0 and
                // clears the table, so only the new SkillEffect keeps the frame.
                game.client.Frame.loadSprites(skillEffectB, this.effectCache);
                tempEffect = (game.client.Frame) this.effectCache.get(skillEffectKeyB);
                tempEffect.frame = 0;
                this.effectCache.clear();
                effects = new dp.client.arpg.role.SkillEffect[1];
                // The effect appears 174 pixels to one side of the role and 15 pixels up, with the
                // side set by facing; the follow offset keeps the same spacing afterwards.
                int offset=174;
                if(this.facing==1) {
                    offset=-174;
                }
                effects[0] = new dp.client.arpg.role.SkillEffect(this.pixelX + offset, this.pixelY-15, 2, this,null, tempEffect, this.facing != 0, 120, this.direction, skill, true, true, false, true);
                effects[0].setAimPoint(this.tileY, this.tileX);
                effects[0].setFollowOffset(offset,-15);
                effects[0].setBlocked(true, 1);
                tempEffect = null;
                if (!free) {
                    this.energy -= skill.power;
                }
                break;
            case 2:
                if (!game.client.arpg.GameScreen.instance.canUseSkill(skill, slotIndex)) {
                    return;
                }
                game.client.arpg.GameScreen.instance.slotTimes[slotIndex] = System.currentTimeMillis();
                game.client.arpg.GameScreen.instance.slotStates[slotIndex] = game.client.arpg.GameScreen.slotCooling;
                // Slot 2 builds no effect object; its events are driven by animation frames in
                // playAttackEffects.
                this.startAction((byte) 20);
                skillDelay2 = 90;
                if (!free) {
                    this.energy -= skill.power;
                }
                break;
            case 3:
                if (!game.client.arpg.GameScreen.instance.canUseSkill(skill, slotIndex)) {
                    return;
                }
                game.client.arpg.GameScreen.instance.slotTimes[slotIndex] = System.currentTimeMillis();
                game.client.arpg.GameScreen.instance.slotStates[slotIndex] = game.client.arpg.GameScreen.slotCooling;
                this.startAction((byte) 22);
                skillDelay3 = 90;
                game.client.Frame.loadSprites(skillEffectA, this.effectCache);
                tempEffect = (game.client.Frame) this.effectCache.get(skillEffectKeyA);
                tempEffect.frame = 0;
                this.effectCache.clear();
                effects = new dp.client.arpg.role.SkillEffect[1];
                // Slot 3's main effect starts 12 pixels below the role, aims six rows lower, and
                // has its blocked and loop checks set.
                effects[0] = new dp.client.arpg.role.SkillEffect(this.pixelX, this.pixelY + 12, 2, this, null, tempEffect, false, 120, this.direction, skill, true, true, false, false);
                effects[0].setAimPoint(this.tileY + 6, this.tileX);
                effects[0].setBlocked(true, 15);
                effects[0].setLoopCheck(true, -1);
                tempEffect = null;
                // Secondary effect
                game.client.Frame.loadSprites("ef10", this.effectCache);
                tempEffect = (game.client.Frame) this.effectCache.get("ef10_0");
                tempEffect.frame = 0;
                this.effectCache.clear();
                // The secondary effect sits 120 pixels above the main one and is not queued yet;
                // finishAttack hands it to GameState once the role's animation ends.
                secondaryHit = new dp.client.arpg.role.SkillEffect(this.pixelX, this.pixelY  + 12-120, 2, this, null, tempEffect, this.facing != 0, 120, this.direction, null, true, true, false, false);
                secondaryHit.setAimPoint(this.tileY, this.tileX);
                tempEffect = null;

                // Energy is spent only after the effects are built, and only for non-free casts.
                if (!free) {
                    this.energy -= skill.power;
                }
                break;
            default:
                break;
        }

        // After any slot, even one whose slotIndex matched no case, the role records the skill and
        // enters state 3 with passive set, so the next ticks run playAttackEffects and the slot's
        // frame delay.
        game.client.arpg.GameState.updatePlayerSpeed();
        // Remember the skill in use
        this.currentSkill = skill;
        this.attackKind = slotIndex;
        this.passive = true;
        this.state = 3;
        this.lastFrame = -1;
        alignment = 0;
        dp.client.ImageLoader.clearKeyState();
        // Collects garbage after the effect frames loaded for this cast.
        System.gc();
    }

    /**
     * Field order and widths must match readState exactly. HP values are ints, energy and the
     * other stats are shorts, tile, direction and level are bytes. The tail holds the slot ids, 3
     * skill-level bytes, 3 ints, 4 passive-level bytes and 4 ints.
     */
    public final void writeState(DataOutputStream output) throws IOException {
        output.writeByte(this.group);
        output.writeByte(this.category);
        output.writeUTF(this.label);
        output.writeByte(this.mode);
        output.writeByte(this.layer);
        output.writeInt(this.baseMaxHp);
        output.writeInt(this.hp);
        output.writeShort(this.baseMaxEnergy);
        output.writeShort(this.energy);
        output.writeShort(this.maxHp);
        output.writeShort(this.maxEnergy);
        output.writeShort(this.offsetX);
        output.writeShort(this.offsetY);
        output.writeShort(this.attackPower);
        output.writeShort(this.defense);
        output.writeShort(this.agility);
        output.writeShort(this.luck);
        output.writeInt(this.pendingDamage);
        output.writeByte(this.tileX);
        output.writeByte(this.tileY);
        output.writeByte(this.direction);
        output.writeByte(this.level);
        // Writes every slot id; readState reads back exactly four.
        output.write(this.actionSlots);
        output.write(equipLevels);
        for(int i = 0; i < equipPoints.length; i++) {
            output.writeInt(equipPoints[i]);
        }
        output.write(skillLevels);
        for(int i = 0;i<skillPoints.length; i++) {
            output.writeInt( skillPoints[i]);
        }
    }

    /**
     * Reads the layout written by writeState. The skill and passive arrays are static, so loading
     * one role sets the levels and experience for all instances.
     */
    private void readState(DataInputStream input) throws IOException {
        this.group = input.readByte();
        this.category = input.readByte();
        this.label = input.readUTF();
        this.mode = input.readByte();
        this.layer = input.readByte();
        this.baseMaxHp = input.readInt();
        this.hp = input.readInt();
        this.baseMaxEnergy = input.readShort();
        this.energy = input.readShort();
        this.maxHp = input.readShort();
        this.maxEnergy = input.readShort();
        this.offsetX = input.readShort();
        this.offsetY = input.readShort();
        this.attackPower = input.readShort();
        this.defense = input.readShort();
        this.agility = input.readShort();
        this.luck = input.readShort();
        this.pendingDamage = input.readInt();
        this.tileX = input.readByte();
        this.tileY = input.readByte();
        this.direction = input.readByte();
        this.level = input.readByte();
        // The previous tile starts equal to the loaded tile, so the first move is measured from
        // the restored cell.
        this.prevTileX= tileX;
        this.prevTileY= tileY;
        this.actionSlots = new byte[4];
        for(int i = 0; i < 4; i++) {
            this.actionSlots[i] = input.readByte();
        }
        input.read(equipLevels);
        for(int i = 0; i < equipPoints.length; i++) {
            equipPoints[i] = input.readInt();
        }
        input.read(skillLevels);
        for(int i = 0;i<skillPoints.length; i++) {
            skillPoints[i] = input.readInt();
        }
    }

    /**
     * Advances frameIndex by one and returns true once interval milliseconds have passed since
     * lastUpdate. With lastUpdate 1000 and interval 90, a call at 1080 returns false and one at
     * 1095 advances; a long gap still advances only one frame.
     */
    private boolean tickTimer(long interval) {
        nowTime = System.currentTimeMillis();
        if(nowTime - this.lastUpdate >= interval) {
            this.lastUpdate = nowTime;
            ++this.frameIndex;
            return true;
        }
        return false;
    }

    /**
     * Centres the pixel x on the 12-pixel cell and puts pixel y at the cell's top: tile (3, 3)
     * gives (42, 36).
     */
    public final void setPosition(byte x, byte y) {
        this.tileX = x;
        this.tileY = y;
        this.pixelX = x * 12 + 6;
        this.pixelY = y * 12;
    }

    /**
     * Runs when a state 3 animation passes its last frame. A skill either holds its last frame,
     * starts the slot 3 follow-up, or returns to idle. A melee swing either ends the combo at the
     * finisher or opens the combo window.
     */
    private void finishAttack() {
        // While slot 1 is still sliding, the role stays on its last frame until the slide ends.
        if (this.passive) {
            if (this.attackKind == 1 && this.sliding) {
                // Hold the last frame while sliding
                this.frameIndex = (byte) (this.currentAnim.frameCount - 1);
                return;
            }
            if (this.effects != null) {
                for (int i = 0; i < this.effects.length; ++i) {
                    this.effects[i] = null;
                }
                this.effects = null;
            }
            // Slot 3 hands its secondary effect to GameState, turns off hitCheck, and plays
            // animations[26 + facing] from frame 0 in state 54, clearing the attack fields before
            // returning.
            if (this.attackKind == 3 && this.awaitingAttack) {
                game.client.arpg.GameState.addEffect(secondaryHit);
                hitCheck = false;
                state = 54;
                this.currentAnim = animations[26 + facing];
                this.frameIndex = 0;
                this.awaitingAttack = false;
                casting = false;
                this.currentSkill = null;
                this.attackKind = -1;
                this.passive = false;
                lastFrame = -1;
                this.targetFrame = -1;
                return;
            }
            this.playAction(this.direction);
            System.gc();
        } else if (this.alignment >= 4) {
            // The fourth combo swing ends the combo and returns to idle.
            this.alignment = 0;
            this.playAction(this.direction);
        } else {
            // Steps back to the last frame so it stays in range, then opens the 100 ms window that
            // update checks for the next swing.
            --this.frameIndex;
            this.pendingAttack = true;
            this.pendingTime = System.currentTimeMillis();
        }

        // Common cleanup so the next attack starts with no skill, no cast and no remembered frame.
        casting = false;
        this.currentSkill = null;
        this.attackKind = -1;
        this.passive = false;
        this.lastFrame = -1;
        this.targetFrame = -1;
    }

    /**
     * Returns the three flags passed to target.attack. Skills set them on fixed frames: slot 0
     * sets flag 2 on frame 4 and flag 0 on frame 9; slot 2 sets flag 0 on frame 13 and flag 2 on
     * every other frame; slot 3 always sets flag 2; slot 1 sets none.
     */
    private boolean[] buildFlags() {
        boolean[]flag={false, false, false};
        if(this.passive && this.currentSkill != null) {
            switch (this.attackKind) {
                case 0:
                    if(this.frameIndex == 4) {
                        flag[2] = true;
                    }
                    if (this.frameIndex == 9) {
                        flag[0] = true;
                    }
                    break;
                case 2:
                    if(this.frameIndex == 13) {
                        flag[0] = true;
                    }
                    if(this.frameIndex != 13) {
                        flag[2] = true;
                    }
                    break;
                case 3:
                    flag[2] = true;
                    break;
                default:
            }
        } else {
            // Melee and cast: the finisher swing sets flag 0 when all four hitbox bounds are
            // non-zero, and the cast sets flag 2 on frame 2.
            byte xStart = this.currentAnim.frameInfo[this.frameIndex][0];
            byte xEnd = this.currentAnim.frameInfo[this.frameIndex][1];
            byte yStart = this.currentAnim.frameInfo[this.frameIndex][2];
            byte yEnd = this.currentAnim.frameInfo[this.frameIndex][3];
            if(this.alignment >= 4 && xStart != 0 && xEnd != 0 && yStart != 0 && yEnd != 0) {
                flag[0] = true;
            }

            if(casting && this.frameIndex == 2) {
                flag[2] = true;
            }
        }

        return flag;
    }

    private void playAttackEffects() {
        // Each event here is guarded by lastFrame, so it fires once per animation frame even when
        // several ticks fall on the same frame.
        if(this.attackKind == 0 && this.frameIndex == 5 && this.lastFrame != this.frameIndex) {
                if (this.projectile != null) {
                    game.client.arpg.GameState.addProjectile(projectile);
                }
                this.lastFrame = this.frameIndex;
            }
        if(this.attackKind == 1) {
            if(this.frameIndex == 12 && this.lastFrame != this.frameIndex) {
                // On frame 12 slot 1 moves the role 5 cells. The direction (3 when facing is 1,
                // otherwise 2) is the reverse of the pairing that playAction sets up between
                // direction and facing.
                super.startWalk(this.facing == 1 ? 3 : 2, 5, 4, true, true, false);
                this.lastFrame = this.frameIndex;
            }

            // On frame 9 the slot 1 effects go to GameState, and their start time becomes
            // lastUpdate, so the role's next frame is timed from the release.
            if(this.frameIndex == 9 && this.lastFrame != this.frameIndex) {

                if(this.effects != null) {
                    int effectIndex = 0;
                    for(int n = this.effects.length; effectIndex < n; ++effectIndex) {
                        if(this.effects[effectIndex] != null) {
                            game.client.arpg.GameState.addEffect(this.effects[effectIndex]);
                            this.effects[effectIndex].lastTick = System.currentTimeMillis();
                            this.lastUpdate = this.effects[effectIndex].lastTick;
                        }
                    }
                }

                this.lastFrame = this.frameIndex;
            }
        }

        if(this.attackKind == 2) {
            if(this.frameIndex == 1 && this.lastFrame != this.frameIndex) {
                // On frame 1 slot 2 moves 5 cells in the direction paired with its facing. Frame
                // 10 draws a bar 48 pixels above the role and sets role flag 3; frame 14
                // dispatches role event 0.
                super.startWalk(this.facing == 0 ? 3 : 2, 5, 3, true, true, false);
                this.lastFrame = this.frameIndex;
            } else if(this.frameIndex == 10 && this.lastFrame != this.frameIndex) {
                game.client.arpg.GameState.startFade(16777215, 6710886, 0, this.pixelY - game.client.arpg.GameState.cameraY - 48, game.client.arpg.GameState.screenWidth, this.pixelY - game.client.arpg.GameState.cameraY - 48, 4, 1);
                game.client.arpg.EventActions.flashScreen((byte)3, true);
                this.lastFrame = this.frameIndex;
            } else if(this.frameIndex == 14 && this.lastFrame != this.frameIndex) {
                game.client.arpg.EventActions.shakeScreen((byte)0);
                this.lastFrame = this.frameIndex;
            }
        }

        if(this.attackKind == 3) {
            // Reacts to the slot 3 effect's own frame count, using its hit field to remember the
            // last frame handled. Three groups of frames each draw a band and set one role flag.
            // For a screen 320 high, red starts at 240 with height 80, yellow at 120 with height
            // 200, and blue at 160 with height 160.
            if (this.effects != null && this.effects[0].targetFrame != this.effects[0].frameIndex) {
                // Screen flashes on the effect's key frames
                switch (this.effects[0].frameIndex) {
                    case 6:
                    case 10:
                    case 20:
                    case 29:
                    case 37:
                        game.client.arpg.GameState.startFade(0xff0000, 0xffffff, 0,
                                game.client.arpg.GameState.screenHeight - (game.client.arpg.GameState.screenHeight >> 2),
                                game.client.arpg.GameState.screenWidth, game.client.arpg.GameState.screenHeight >> 2, 12, 2);
                        game.client.arpg.EventActions.flashScreen((byte)0, true);
                        break;
                    case 2:
                    case 14:
                    case 26:
                    case 33:
                    case 41:
                        game.client.arpg.GameState.startFade(0xffff00, 0xffffff, 0,
                                (game.client.arpg.GameState.screenHeight >> 2) + (game.client.arpg.GameState.screenHeight >> 3),
                                game.client.arpg.GameState.screenWidth,
                                game.client.arpg.GameState.screenHeight - (game.client.arpg.GameState.screenHeight >> 2) - (game.client.arpg.GameState.screenHeight >> 3), 12, 2);
                        game.client.arpg.EventActions.flashScreen((byte) 1, true);
                        break;
                    case 17:
                    case 23:
                    case 31:
                    case 35:
                    case 39:
                        game.client.arpg.GameState.startFade(0x2d71e1, 0xffffff, 0, game.client.arpg.GameState.screenHeight >> 1, game.client.arpg.GameState.screenWidth, game.client.arpg.GameState.screenHeight >> 1, 12, 2);
                        game.client.arpg.EventActions.flashScreen((byte) 2, false);
                        break;
                    default:
                        break;
                }
                this.effects[0].targetFrame = this.effects[0].frameIndex;
            }

            // On frame 1 slot 3 draws a bar 24 pixels above the role and clears role flag 3; frame
            // 8 dispatches role event 0.
            if (this.frameIndex == 1 && this.lastFrame != this.frameIndex) {
                game.client.arpg.GameState.startFade(0xffffff, 0x666666, 0, this.pixelY - game.client.arpg.GameState.cameraY - 24, game.client.arpg.GameState.screenWidth, this.pixelY - game.client.arpg.GameState.cameraY - 24, 4, 2);
                game.client.arpg.EventActions.flashScreen((byte)3, false);
                this.lastFrame = this.frameIndex;
            } else if (this.frameIndex == 8 && this.lastFrame != this.frameIndex) {
                game.client.arpg.EventActions.shakeScreen((byte)0);
                this.lastFrame = this.frameIndex;
            } else if (this.frameIndex == this.currentAnim.frameCount - 1 && this.lastFrame != this.frameIndex) {
                // On the last frame the main effect goes to GameState, and awaitingAttack makes
                // finishAttack start state 54.
                if (this.effects != null) {
                    game.client.arpg.GameState.addEffect(this.effects[0]);
                    this.awaitingAttack = true;
                }

                this.lastFrame = this.frameIndex;
            }
        }

        // The paid cast moves one step on frame 2 in the direction paired with the facing (3 for
        // facing 0, 2 for facing 1).
        if (casting && this.frameIndex == 2 && this.lastFrame != this.frameIndex) {
            int walkDir=0;
            if(this.facing == 0) {
                walkDir=3;
            } else if(this.facing == 1) {
                walkDir=2;
            }
            super.startWalk(walkDir, 1, 4, true, false, false);
            this.lastFrame = this.frameIndex;
        }
    }

    /**
     * Melee swing handling in state 3. The finisher dashes one cell on frame 1 and dispatches role
     * event 0 on frame 2.
     */
    private void handleIdle(int input) {
        int dirIndex = 0;
        if(this.facing == 0) {
            dirIndex = 3;
        } else if(this.facing == 1) {
            dirIndex = 2;
        }

        if(this.alignment >= 4 && this.frameIndex == 1 && this.lastFrame != this.frameIndex) {
            super.startWalk(dirIndex, 1, 6, true, false, false);
            this.lastFrame = this.frameIndex;
        }

        if(this.alignment >= 4 && this.frameIndex == 2 && this.lastFrame != this.frameIndex) {
            this.lastFrame = this.frameIndex;
            game.client.arpg.EventActions.shakeScreen((byte)0);
        }

        // During swings 1 to 4, keys other than the swing key still go to handleInput. The next
        // swing itself starts only through the combo window that finishAttack opens.
        if(!this.casting && this.alignment < 4 && input != 16) {
            this.handleInput(input);
        }
    }

    /**
     * Returns true, so the rest of state 3 is skipped, while the current frame interval has not
     * passed; when it has passed, tickTimer has already moved to the next frame. Skills use their
     * slot's delay, and the paid cast and melee swings use castDelay. With hitCheck off it always
     * returns false.
     */
    private boolean isCoolingDown() {
        if (this.hitCheck) {
            if (this.passive) {
                if (this.attackKind == 0 && !this.tickTimer(skillDelay0)) {
                    return true;
                }

                if (this.attackKind == 1 && !this.tickTimer(skillDelay1)) {
                    return true;
                }

                if (this.attackKind == 2 && !this.tickTimer(skillDelay2)) {
                    return true;
                }
                if (this.attackKind == 3 && !this.tickTimer(skillDelay3)) {
                    return true;
                }
                if (casting && !this.tickTimer(castDelay)) {
                    return true;
                }
            } else if (!this.tickTimer(castDelay)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a loot-type role is on the same tile; if so, collects it.
     */
    private void gatherNearby() {
        // Pickups happen only outside a combo and at most once every 500 ms.
        if (this.alignment != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - this.lastGatherTime <= 500L) {
            return;
        }

        // The actor found on the role's own tile is cast to RewardRole, so the lookup with
        // arguments 2 and 1 must only return reward actors.
        game.client.arpg.Actor nearby = game.client.arpg.GameState.findRoleInArea(this.tileX, this.tileY, 2, 1);
        if (nearby != null) {
            RewardRole reward = (RewardRole) nearby;

            StringBuffer msg = game.client.arpg.GameState.textBuffer;
            msg.delete(0, msg.length());

            // Queues a message made of gatherPrefix and the reward's label, using the shared text
            // buffer.
            dp.client.arpg.browerPanel.MessageQueue.addMessage(msg.append(this.gatherPrefix).append(reward.label).toString());

            reward.applyReward();
            game.client.arpg.GameState.updatePlayerSpeed();
            // Rewards of category 3 and 4 show no item image; every other category shows its image
            // with message 7.
            if (reward.category != 3 && reward.category != 4) {
                super.addMessage((byte) 7, 0, game.client.arpg.ArpgImages.itemImages[reward.category]);
            }
            game.client.arpg.EventActions.removeRole((byte) reward.group);
            this.lastGatherTime = now;
        }
    }

    /**
     * Replaces the sword image at a given slot index.
     *
     * @param slotIndex  array index in the current animation's image array
     * @param weaponType number used to form the file name "sword_type"
     */
    public final void setSwordImage(int slotIndex, int weaponType) {
        // Copy the current image array so we can modify the sword slot
        Image[] existing = this.animations[0].images;
        // Copies the image array of animations[0], replaces entry slotIndex with "sword_" plus
        // weaponType from the sprite directory, and gives that one array to every animation. All
        // animations must therefore use the same image layout as animations[0].
        Image[] copy = new Image[existing.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = existing[i];
        }

        // Load replacement sword image
        copy[slotIndex] = dp.client.ImageLoader.loadImage(game.client.arpg.GameText.spriteDir + "sword_" + weaponType);

        // Apply to every animation
        for (int i = 0; i < this.animations.length; i++) {
            // Each slot is replaced by a shallowCopy of itself before the new array is set; null
            // results are skipped. setAnimation(0, false) then refreshes the frame being shown.
            this.animations[i] = game.client.Frame.shallowCopy(this.animations[i]);
            if (this.animations[i] != null) {
                this.animations[i].images = copy;
            }
        }

        this.setAnimation((byte) 0, false);
    }

    /**
     * Resets every attack, cast and combo field to neutral and turns hitCheck back on. state and
     * the current animation are left unchanged.
     */
    public final void reset() {
        this.hitCheck = true;
        this.casting = false;
        this.currentSkill = null;
        this.attackKind = -1;
        this.passive = false;
        this.lastFrame = -1;
        this.targetFrame = -1;
        this.awaitingAttack = false;
        pendingAttack=false;
        alignment= 0;
    }
}
