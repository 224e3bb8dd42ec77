/*
 * A dropped item lying on the map. The constructor places it on its tile and claims the highest
 * free role id, counting down through 110 to 126 and wrapping. A shared pool of 16 slots limits
 * how many get registered, and none is added once the pool is spent. applyReward applies an effect
 * chosen by category: stat increases, ability slots unlocked at milestones, messages or player
 * animations. draw bobs the icon; think, update and playAction do nothing, so the item stays
 * still.
 */
package dp.client.arpg.role;

import game.client.arpg.Actor;
import game.client.arpg.ArpgImages;
import game.client.arpg.EventActions;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import game.client.arpg.Item;
import dp.client.arpg.browerPanel.MessageQueue;

import javax.microedition.lcdui.Graphics;

public final class RewardRole extends Actor
{

    /**
     * The next id to try. It is shared by all instances and survives between drops.
     */
    static int nextFreeId = 126;
    int frameCounter;
    Item reward;
    /**
     * Each registered reward uses up one slot. At zero, new rewards are no longer added.
     */
    public static int remainingSlots = 16;

    public RewardRole(int roleId, String name, byte kind, byte tileX, byte tileY, Item item)
    {
        super(roleId, kind, (byte)6, name);
        setPosition(tileX, tileY);
        reward = item;
        // A roleId below 110 restarts the search at 126. HuntingRole passes 100, so each monster
        // drop starts from 126.
        if (roleId < 110)
            nextFreeId = 126;
        // ids 110..126 are cycled for dropped rewards
        for (; remainingSlots > 0; nextFreeId = --nextFreeId >= 110 ? nextFreeId : 126)
            if (GameState.getRoleById((byte)nextFreeId) == null)
            {
                // The id is only decremented when it is taken, e.g. with 126 and 125 taken the
                // search goes 126, 125, 124 and claims 124. The next drop then tries 124 first,
                // since the counter stays there.
                group = nextFreeId;
                remainingSlots--;
                GameState.addActor(this);
                return;
            }

    }

    public final void playAction(int dir)
    {
    }

    public final void setPosition(byte tileX, byte tileY)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        // Same 12-pixel tile mapping as the monsters, with x centred in the tile.
        pixelX = (tileX * 12) + 6;
        pixelY = tileY * 12;
    }

    public final void applyReward()
    {
        switch (category)
        {
        case 0:
            GameState.addStat(1, 1);
            GameText.flag = null;
            // The shared text is refreshed with the new value of stat 1, e.g. 100 becomes "100".
            GameText.flag = String.valueOf(GameState.playerStats[1]);
            // The milestones 100, 300 and 500 unlock slots 2, 3 and 4, but only while the matching
            // slotFlags entry is -1. Exact equality means each fires only on the pickup that lands
            // on that value.
            if (GameState.playerStats[1] == 100 && GameState.slotFlags[1] == -1)
            {
                EventActions.enableSlot((byte)2, true);
                return;
            }
            if (GameState.playerStats[1] == 300 && GameState.slotFlags[2] == -1)
            {
                EventActions.enableSlot((byte)3, true);
                return;
            }
            if (GameState.playerStats[1] == 500 && GameState.slotFlags[3] == -1)
                EventActions.enableSlot((byte)4, true);
            break;

        case 1:
            GameState.addStat(2, 1);
            // The message includes the amount reported by the reward's getSpriteX.
            MessageQueue.addMessage((new StringBuffer()).append("\u89D2\u8272HP\u4E0A\u9650\u63D0\u5347").append(reward.getSpriteX()).append("\u70B9").toString());
            break;

        case 2:
            GameState.addStat(3, 1);
            MessageQueue.addMessage((new StringBuffer()).append("\u89D2\u8272MP\u4E0A\u9650\u63D0\u5347").append(reward.getSpriteY()).append("\u70B9").toString());
            break;

        case 3:
            GameState.player.setAnimation((byte) reward.getSpriteX(), true);
            break;

        case 4:
            GameState.player.setAnimation((byte) reward.getSpriteX(), true);
            break;

        case 5:
            GameState.player.selected = false;
            break;

        case 6:
            GameState.addStat(7, 1);
            break;

        case 7:
            GameState.addStat(8, 1);
            break;

        case 8:
            GameState.addStat(9, 1);
            break;
        }
    }

    public final void think()
    {
    }

    public final void update(int input)
    {
    }

    public final void draw(Graphics g)
    {
        int offsetY = 0;
        int drawX = pixelX - GameState.cameraX;
        int drawY = pixelY - GameState.cameraY;
        frameCounter++;
        // frameCounter runs from 1 to 50, so the icon sits two pixels higher for the first 7 of
        // every 50 frames.
        if (frameCounter < 8)
            offsetY = -2;
        else
        if (frameCounter == 50)
            frameCounter = 0;
        // A 40 by 30 clip around the drop point keeps the shadow and icon from drawing over
        // neighbours.
        g.setClip(drawX - 20, drawY - 18, 40, 30);
        // Anchor 33 is bottom and horizontal centre, so the shadow's base sits 12 pixels below the
        // tile's pixel y.
        g.drawImage(Actor.SHADOW_IMAGE, drawX, 12 + drawY, 33);
        g.drawImage(ArpgImages.itemImages[category], drawX, (12 + drawY) - 2 + offsetY, 33);
        // A linked actor is drawn after the item, on top of it.
        if (linkedActor != null)
            linkedActor.draw(g);
    }

}
