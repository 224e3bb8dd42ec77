/*
 * A stationary monster (actor type 11) that plays hit and death animations, drops one of three
 * items and advances kill counters in the quest table. The constructor loads or shares sprites
 * through think, starts the idle animation, places itself on its tile and then loads its stats
 * from Hero.readRecord, keyed by category. attack moves it to state 8 (hit) or 24 (dying). update
 * runs a per-frame state machine: idle animation, hit animation back to idle, and for death a
 * delay, blinking, then removal, a RewardRole drop and a quest update.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.Item;
import game.client.arpg.SkillData;
import dp.client.arpg.browerPanel.MessageQueue;
import java.util.Hashtable;

public final class HuntingRole extends Actor
{

    byte[] dropIds;
    int blinkCounter;

    public HuntingRole(byte roleType, byte id, byte posX, byte posY, String name)
    {
        group = roleType;
        category = id;
        type = 11;
        label = name;
        // think reads category, so it must follow the assignment above.
        think();
        playAction(0);
        setPosition(posX, posY);
        Hero.initResources();
        // category picks the record here, and parseFields then overwrites it with field 1 of that
        // record.
        parseFields(Hero.readRecord(category));
    }

    private void parseFields(String arr[])
    {
        // Field 0 is never read. Fields 1 to 16 are, so a record needs at least 17 entries.
        category = Byte.parseByte(arr[1]);
        layer = Byte.parseByte(arr[2]);
        baseMaxHp = Integer.parseInt(arr[3]);
        baseMaxEnergy = Short.parseShort(arr[4]);
        attackPower = Short.parseShort(arr[5]);
        agility = Short.parseShort(arr[6]);
        defense = Short.parseShort(arr[7]);
        luck = Short.parseShort(arr[8]);
        vitality = Short.parseShort(arr[9]);
        pendingDamage = Short.parseShort(arr[10]);
        dropIds = new byte[3];
        dropIds[0] = Byte.parseByte(arr[11]);
        dropIds[1] = Byte.parseByte(arr[12]);
        dropIds[2] = Byte.parseByte(arr[13]);
        actionSlots = new byte[3];
        actionSlots[0] = Byte.parseByte(arr[14]);
        actionSlots[1] = Byte.parseByte(arr[15]);
        actionSlots[2] = Byte.parseByte(arr[16]);
        // Each entry of the passed array is nulled, two per pass, so the caller's array is empty
        // afterwards.
        int len = arr.length;
        for (int i = 0; i < len; i += 2)
        {
            arr[i] = null;
            if (i + 1 < len)
                arr[i + 1] = null;
        }

        // The monster spawns with full health and energy.
        hp = getMaxHp();
        energy = getMaxEnergy();
    }

    public final void think()
    {
        // A negative category shares sprites with its positive counterpart.
        int id = category >= 0 ? category : -category;
        Actor role;
        // An existing role of the same type lends its sprites and animations, so they are loaded
        // only once.
        if ((role = GameState.findRoleByType(id)) != null)
        {
            sprites = role.sprites;
            animations = role.animations;
        } else
        {
            rank = 0;
            rank = Actor.getRange(category);
            // The eight slots are filled in pairs from frames 0, 2, 4 and 6, so slots 2k and 2k+1
            // hold the same frame. attack uses slot 2 for hit and slot 4 for death.
            animations = new Frame[8];
            sprites = new Hashtable();
            // Sprites live under "r" plus the category, e.g. category 5 loads "r5" with frames
            // "r5_0", "r5_2" and so on.
            Frame.loadSprites((new StringBuffer()).append("r").append(category).toString(), sprites);
            animations[0] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(0).toString());
            animations[1] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(0).toString());
            animations[2] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(2).toString());
            animations[3] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(2).toString());
            animations[4] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(4).toString());
            animations[5] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(4).toString());
            animations[6] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(6).toString());
            animations[7] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(6).toString());
        }
    }

    public final void playAction(int dir)
    {
        direction = dir;
        if (direction == 2)
            facing = 1;
        else
        if (direction == 3)
            facing = 0;
        super.setAnimation((byte)0, true);
        currentAnim = animations[0];
        frameIndex = 0;
        moving = false;
    }

    public final void setPosition(byte x, byte y)
    {
        tileX = x;
        tileY = y;
        // Tiles are 12 pixels and x is centred in the tile, e.g. tile (3, 3) gives pixel (42, 36).
        pixelX = (tileX * 12) + 6;
        pixelY = tileY * 12;
    }

    public final boolean attack(Actor attacker, int dir, SkillData skill, boolean knockDown, boolean pushBack, boolean launch)
    {
        // If the base class rejects the hit, the state stays as it was.
        if (!super.attack(attacker, dir, skill, knockDown, pushBack, launch))
            return false;
        if (hp <= 0)
        {
            state = 24;
            deathTime = System.currentTimeMillis();
            currentAnim = animations[4];
        } else
        {
            state = 8;
            currentAnim = animations[2];
        }
        return true;
    }

    public final void update(int input)
    {
        switch (state)
        {
        case 0:
            super.animateIdle(120L);
            return;

        case 8:
            animateAttack();
            // The hit animation plays once, then the monster returns to idle at frame 0.
            if (frameIndex >= currentAnim.frameCount)
            {
                state = 0;
                frameIndex = 0;
                currentAnim = animations[0];
            }
            return;

        case 24:
            // For the first 800 ms after death, the death frame just stays on screen.
            if (System.currentTimeMillis() - deathTime < 800L)
                return;
            // Only hp of exactly zero takes the drop path. A negative hp falls to the end of this
            // case, which keeps resetting to the idle frame while the state stays 24.
            if (hp == 0)
            {
                if (System.currentTimeMillis() - deathTime >= 3000L)
                {
                    GameState.removeRole(this);
                    // Picks drop slot 0, 1 or 2, e.g. nextInt of -7 gives -7 % 3 = -1, and abs
                    // makes it 1.
                    int dropIndex = Math.abs(GameState.random.nextInt() % 3);
                    Item item;
                    if ((item = Item.getItem(dropIds[dropIndex])) != null)
                        new RewardRole(100, item.name, item.grade, (byte)tileX, (byte)tileY, item);
                    resetAction();
                    // quest entries are triples of (target type, kills, required kills)
                    int end = GameState.clipboard[0] * 3;
                    // Entries start at index 1, and index % 3 == 1 marks each target-type
                    // position, e.g. two entries give end 6 and check indices 1 and 4.
                    int index = 1;
                    while (index < end)
                    {
                        if (index % 3 != 1 || GameState.clipboard[index] != category)
                        {
                            index++;
                            continue;
                        }
                        // Only the first matching entry is counted. At 126 kills it is left
                        // unchanged and no message is shown.
                        if (GameState.clipboard[index + 1] < 126)
                        {
                            GameState.clipboard[index + 1]++;
                            byte targetType = GameState.clipboard[index];
                            byte killed = GameState.clipboard[index + 1];
                            byte required = GameState.clipboard[index + 2];
                            // The displayed count is clamped, e.g. 6 kills of 5 required shows 5/5
                            // plus the completion suffix.
                            if (killed > required)
                                killed = required;
                            // The labels lookup is offset by 31, so target type 31 maps to
                            // labels[0].
                            MessageQueue.addMessage((new StringBuffer()).append("[\u4EFB\u52A1]\u6740\u6B7B").append(GameScreen.labels[targetType - 31]).append(":").append(killed).append("/").append(required).append(killed == required ? "\u5B8C\u6210" : "").toString());
                            return;
                        }
                        break;
                    }
                    return;
                }
                // Between 800 and 3000 ms the monster blinks: counts 1 to 8 leave it visible, 9 to
                // 15 hide it, and 16 shows it again and restarts the cycle.
                if (++blinkCounter > 8)
                {
                    active = false;
                    if (blinkCounter >= 16)
                    {
                        active = true;
                        blinkCounter = 0;
                        return;
                    }
                }
                return;
            }
            frameIndex = 0;
            currentAnim = animations[0];
            break;
        }
    }

    private void resetAction()
    {
        super.dispose(false);
    }
}
