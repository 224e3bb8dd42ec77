package dp.client.arpg.role;

import dp.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameState;
import game.client.arpg.Item;
import game.client.arpg.QuestScript;
import game.client.arpg.Skill;
import game.client.arpg.TileMap;
import java.util.Hashtable;

/**
 * Enemy character powered by combat data records.
 * Will attack the player when close enough.
 */
public final class MonsterRole extends Actor {
    // Item ids of the possible drops.
    byte[] skillIds;

    // Minimum delay between attacks in milliseconds.
    long aggroRange = 5000L;

    // Last time an attack was initiated.
    long lastAttackTime;

    // Cached half of max health for phase checks.
    int halfMaxHp;

    // Active projectiles or area effects summoned by this unit.
    SkillEffect[] summonedEffects;

    // Shared VFX sprites for common attack types.
    Frame effectEnergyBolt;
    Frame effectLaser;

    // Set while an attack is running
    boolean attackStarted;

    /**
     * Creates a world monster actor.
     *
     * @param type the actor type used for rendering and AI
     * @param def the stat and skill definition record id
     * @param x the initial tile x coordinate
     * @param y the initial tile y coordinate
     * @param s the monster name component
     */
    public MonsterRole(byte type, byte def, byte x, byte y, String s) {
        super(type, def, (byte) 7, s);
        Hero.initResources();
        parseStats(Hero.readRecord(def));
        think();
        setPosition(x, y);
        lastTileX = x;
        lastTileY = y;
        Hero.releaseResources();
        // load attack effects
        loadEffects();
    }

    private void loadEffects() {
        switch (category) {
            case 21:
            case 22:
                Frame.load("ef20", null);
                effectEnergyBolt = Frame.get("ef20_0", false);
                break;
            case 23:
                Frame.load("ef18", null);
                effectEnergyBolt = Frame.get("ef18_0", false);
                effectLaser = Frame.get("ef18_1", false);
                break;
            case 24:
                Frame.load("ef19", null);
                effectEnergyBolt = Frame.get("ef19_0", false);
                effectLaser = Frame.get("ef19_1", false);
                break;
        }
    }

    private void releaseEffects() {
        switch (category) {
            case 21:
            case 22:
                effectEnergyBolt = null;
                Frame.cache.remove("ef20");
                break;
            case 23:
                effectEnergyBolt = null;
                effectLaser = null;
                Frame.cache.remove("ef18");
                break;
            case 24:
                effectEnergyBolt = null;
                effectLaser = null;
                Frame.cache.remove("ef19");
                break;
        }
        System.gc();
    }

    /*
     * First time loads the animations,
     * later actors of the same type share them.
     */
    public final void think() {
        Actor monster;
        // Share animations across actors with same type.
        if ((monster = GameState.findRoleByType(category)) != null) {
            animations = monster.animations;
            sprites = monster.sprites;
            rank = monster.rank;
        } else {// load animations the first time
            animations = new Frame[7];
            sprites = new Hashtable();
            GameState.textBuffer.setLength(0);
            Frame.load(GameState.textBuffer.append("r").append(category).toString(), sprites);
            GameState.textBuffer.setLength(0);
            animations[0] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(0).toString());
            GameState.textBuffer.setLength(0);
            animations[1] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(1).toString());
            GameState.textBuffer.setLength(0);
            animations[2] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(2).toString());
            GameState.textBuffer.setLength(0);
            animations[3] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(3).toString());
            GameState.textBuffer.setLength(0);
            animations[4] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(4).toString());
            GameState.textBuffer.setLength(0);
            animations[5] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(5).toString());
            GameState.textBuffer.setLength(0);
            animations[6] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(6).toString());
        }
    }

    // Load role parameters from data
    private void parseStats(String[] strings) {
        // Basic Stats
        category = Byte.parseByte(strings[1]);
        layer = Byte.parseByte(strings[2]);
        baseMaxHp = Integer.parseInt(strings[3]);
        baseMaxEnergy = Short.parseShort(strings[4]);
        defense = Short.parseShort(strings[5]);
        agility = Short.parseShort(strings[6]);
        speed = Short.parseShort(strings[7]);
        luck = Short.parseShort(strings[8]);
        vitality = Short.parseShort(strings[9]);
        pendingDamage = Short.parseShort(strings[10]);
        // drop item ids 11~13
        skillIds =
            new byte[] {
                Byte.parseByte(strings[11]), Byte.parseByte(strings[12]), Byte.parseByte(strings[13])};
        // action slots 14~16
        actionSlots =
            new byte[] {
                Byte.parseByte(strings[14]), Byte.parseByte(strings[15]), Byte.parseByte(strings[16])};
        // half hp
        halfMaxHp = baseMaxHp >> 1;
        // clear memory used strings..
        int n = strings.length;
        for (int i = 0; i < n; i += 2) {
            strings[i] = null;
            if (i + 1 < n) {
                strings[i + 1] = null;
            }
        }
        // set hp and energy as maximum
        hp = getMaxHp();
        energy = getMaxEnergy();
    }

    public final void chooseAnimation() {
        setAnimation(pickAnimationState());
    }

    private void setAnimation(byte index) {
        currentAnim = animations[index];
        frameIndex = 0;
    }

    // Picks the animation set for the current health
    private byte pickAnimationState() {
        // Above 50% of life
        if (hp > halfMaxHp) {
            return 0;
        }
        // Attack faster under 50% of hp
        aggroRange = 3000L;
        // If has run out of life, use the last set
        if (hp <= 0) {
            return 2;
        }
        return 1;
    }

    public final void playAction(int actionCount) {
        currentAnim = animations[0];
        frameIndex = 0;
    }

    // set exact position (center of tile)
    public final void setPosition(byte x, byte y) {
        tileX = x;
        tileY = y;
        pixelX = tileX * 12 + 6;
        pixelY = tileY * 12;
    }

    // update actor
    public final void onAttacked(int speed) {
        switch (state) {
            case 0: {
                // this type never attacks
                if (category == 25) {
                    super.animateIdle(120L);
                    return;
                }
                // attack when the delay has passed and the player is close
                long currentTime;
                if ((currentTime = System.currentTimeMillis()) - lastAttackTime > aggroRange) {
                    if (isInRange(GameState.player, 12, 12, false)) {
                        spawnEffect();
                        lastAttackTime = currentTime;
                        return;
                    }
                }
                super.animateIdle(120L);
                return;
            }

            case 8:
                // update frame animation
                super.animateAttack();
                if (frameIndex >= currentAnim.frameCount) {
                    frameIndex = 0;
                    state = 0;
                    setAnimation(pickAnimationState());
                    return;
                }
                break;

            case 12:
                // update frame animation at fast rate
                super.animateFast();
                if (frameIndex >= currentAnim.frameCount) {
                    // mark the time of death
                    state = 24;
                    deathTime = System.currentTimeMillis();
                    frameIndex = (byte) (currentAnim.frameCount - 1);
                    return;
                }
                break;

            case 3:
                // update frame animation
                super.advanceFrame(120L);
                // attack finished, release the effect
                if (frameIndex >= currentAnim.frameCount) {
                    if (summonedEffects != null) {
                        if (category == 21 || category == 22) {
                            summonedEffects[0].finish();
                            summonedEffects[0].setTimedStop(10L);
                        }
                        GameState.removeEffect(summonedEffects[0]);
                        summonedEffects[0] = null;
                        summonedEffects = null;
                    }
                    frameIndex = 0;
                    state = 0;
                    setAnimation(pickAnimationState());
                    lastFrame = -1;
                    targetFrame = -1;
                    attackStarted = false;
                }
                damageTiles(false, false, false);
                return;

            case 24: {
                long currentTime;
                if ((currentTime = System.currentTimeMillis()) - deathTime > 2000L) {
                    // remove from map
                    GameState.removeActor(this);
                    // Release effects and resources
                    stopAttack();
                    // roll random loot
                    int i = Math.abs(GameState.random.nextInt()) % 3;
                    Item item;
                    if ((item = Item.getItem(skillIds[i])) != null) {
                        // drop on screen
                        new RewardRole(100, item.name, item.grade, (byte) tileX, (byte) tileY, item);
                    }
                }
                break;
            }
        }
    }

    /**
     * Tells if the specified actor is within the given tile distance of this actor.
     *
     * @param actor the actor to check
     * @param radiusX maximum horizontal tile distance
     * @param radiusY maximum vertical tile distance
     * @param directional whether the actor must also share a row or column
     * @return if they are close or not
     */
    private boolean isInRange(Actor actor, int radiusX, int radiusY, boolean directional) {
        if (QuestScript.isEvaluating()) {
            return false;
        }
        int offsetX = Math.abs(tileX - actor.tileX);
        int offsetY = Math.abs(tileY - actor.tileY);
        if (offsetX <= radiusX && offsetY <= radiusY) {
            // take direction into account only when is required
            if (directional) {
                return (actor.tileX == tileX) || (actor.tileY == tileY);
            }
            // otherwise we are good, return we have matched
            return true;
        }
        return false;
    }

    private void spawnEffect() {
        switch (category) {
            case 21:
            case 22:
                summonedEffects = null;
                summonedEffects = new SkillEffect[1];
                summonedEffects[0] = new SkillEffect(
                    GameState.player.pixelX,
                    GameState.player.pixelY,
                    2,
                    this,
                    GameState.player,
                    effectEnergyBolt,
                    false,
                    60,
                    GameState.directionBetween(this, GameState.player),
                    null,
                    true,
                    false,
                    false,
                    false);
                summonedEffects[0].setAimPoint(GameState.player.tileY, GameState.player.tileX);
                summonedEffects[0].setFinishAnimation(
                    RoleData.projectile,
                    500L,
                    GameState.player.pixelX,
                    GameState.player.pixelY + 12);
                break;

            case 23:
            case 24:
                summonedEffects = null;
                summonedEffects = new SkillEffect[1];
                byte direction = GameState.directionBetween(this, GameState.player);
                summonedEffects[0] = new SkillEffect(
                    pixelX,
                    pixelY - 12 * 5,
                    2,
                    this,
                    GameState.player,
                    effectEnergyBolt,
                    false,
                    4,
                    10,
                    90,
                    direction,
                    null,
                    false,
                    true,
                    false);
                break;
        }
        attackStarted = true;
        setAnimation((byte) (2 + pickAnimationState()));
        state = 3;
    }

    public final boolean attack(
        Actor    attacker,
        int      baseDamage,
        Skill    intensity,
        boolean  parry,
        boolean  dodge,
        boolean  block) {
        boolean damageDealt;
        if (!(damageDealt = super.attack(attacker, baseDamage, intensity, parry, dodge, block))) {
            return false;
        }
        if (hp <= 0) {
            state = 12;
            setAnimation((byte) 6);
        } else if (!attackStarted) {
            state = 8;
            setAnimation((byte) (4 + pickAnimationState()));
        }
        return true;
    }

    // Hit the player when an actor of type 0 stands in the frame's hit box
    private void damageTiles(boolean enemies, boolean friendly, boolean criteria) {
        byte hBoxX = currentAnim.hitBoxes[frameIndex][0];
        byte xOffset = currentAnim.hitBoxes[frameIndex][1];
        byte hBoxY = currentAnim.hitBoxes[frameIndex][2];
        byte yOffset = currentAnim.hitBoxes[frameIndex][3];
        // Frame without attack area
        if (hBoxX == 0 && xOffset == 0 && hBoxY == 0 && yOffset == 0) {
            return;
        }
        // Return as we hit this frame before
        if (targetFrame == frameIndex) {
            return;
        }
        // Mark current frame as checked
        targetFrame = frameIndex;
        // Determine which tiles are touched by the hit box
        int startTileX = (hBoxX < 0 ? hBoxX - 6 : hBoxX + 6) / 12 + tileX;
        int endTileX = (xOffset < 0 ? xOffset - 6 : xOffset + 6) / 12 + tileX;
        int startTileY = (hBoxY < 0 ? (int) hBoxY : hBoxY + 12) / 12 + tileY;
        int endTileY = (yOffset < 0 ? (int) yOffset : yOffset + 12) / 12 + tileY;
        for (int y = startTileY; y <= endTileY && y < TileMap.mapRows << 1; y++) {
            if (y >= 0) {
                for (int x = startTileX; x <= endTileX && x < TileMap.mapCols << 1; x++) {
                    Actor movingActor;
                    if (x >= 0 && (movingActor = GameState.tileGrid[y][x]) != null && movingActor.type == 0) {
                        GameState.player.attack(
                            this,
                            GameState.directionBetween(GameState.player, this),
                            null,
                            enemies,
                            friendly,
                            criteria);
                    }
                }
            }
        }
    }

    /**
     * Releases the effects and resources of this monster after its death.
     */
    private void stopAttack() {
        summonedEffects = null;
        releaseEffects();
        super.dispose(false);
    }

}
