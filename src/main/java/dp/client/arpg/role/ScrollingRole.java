/*
 * A decorative actor (actor type 9) that slides sideways by defaultStep pixels on each update and
 * wraps around at the map edges. It uses a single animation frame, shared with an existing role of
 * the same type when one is present. direction2 only picks which edge check applies, while the
 * sign of speed sets the actual motion. So direction 0, which wraps only past the right edge,
 * pairs with a positive speed, and direction 1 with a negative one.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameState;
import game.client.arpg.TileMap;
import java.util.Hashtable;

public final class ScrollingRole extends Actor
{

    byte direction2;

    public ScrollingRole(byte actorType, byte id, byte tileX, byte tileY, byte direction, byte speed, String name)
    {
        group = actorType;
        category = id;
        label = name;
        defaultStep = speed;
        type = 9;
        // think must run before currentAnim is read, because it fills the animations array.
        think();
        direction2 = direction;
        currentAnim = animations[0];
        setPosition(tileX, tileY);
        // The previous tile starts equal to the spawn tile.
        prevTileX = tileX;
        prevTileY = tileY;
    }

    public final void think()
    {
        int id = category >= 0 ? category : -category;
        Actor role;
        if ((role = GameState.findRoleByType(id)) != null)
        {
            sprites = role.sprites;
            animations = role.animations;
        } else
        {
            rank = 0;
            rank = Actor.getRange(category);
            // Only one slot, filled from the sprite key "r" plus the category plus "_0".
            animations = new Frame[1];
            sprites = new Hashtable();
            Frame.loadSprites((new StringBuffer()).append("r").append(category).toString(), sprites);
            animations[0] = (Frame)sprites.get((new StringBuffer()).append("r").append(category).append("_").append(0).toString());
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

    public final void setPosition(byte posX, byte posY)
    {
        tileX = posX;
        tileY = posY;
        // Tile (2, 4) maps to pixel (30, 48): 12-pixel tiles, with x centred in the tile.
        pixelX = (tileX * 12) + 6;
        pixelY = tileY * 12;
    }

    public final void update(int input)
    {
        // moves sideways and wraps around once it leaves the map
        pixelX += defaultStep;
        // Direction 0 jumps back to -250 after passing the map width, and direction 1 jumps to the
        // map width after passing -250. Any other value never wraps.
        switch (direction2)
        {
        case 0:
            if (pixelX > TileMap.mapPixelWidth)
                pixelX = -250;
            break;

        case 1:
            if (pixelX < -250)
            {
                pixelX = TileMap.mapPixelWidth;
                return;
            }
            break;
        }
    }
}
