/*
 * A volume setting row adjusted in steps of ten, either by left/right keys or by tapping the left
 * or right half of the row as last painted. Each step passes the current value to
 * GameState.setSaveState. paint records the row's x and width for onTap, then draws the value as
 * filled slots with a blinking yellow outline, followed by the percentage and two hint lines. A
 * frame counter advanced once per paint drives the blink. Until the first paint, lastX and
 * lastWidth are zero, so any tap at a positive x counts as the right half.
 */
package dp.client.arpg.listItem;

import dp.client.ImageLoader;
import game.client.arpg.GameState;
import app.client.gui.MenuItem;

import javax.microedition.lcdui.Graphics;

public final class VolumeListItem extends MenuItem
{

    String title;
    String valueText;
    byte volume;
    int itemHeight;
    String leftHint;
    String rightHint;
    int animFrame;
    int lastX;
    int lastWidth;

    public VolumeListItem(String title, byte volume)
    {
        leftHint = "\u5DE6/\u53F3\u65B9\u5411\u952E\u8C03\u8282\u97F3\u91CF";
        rightHint = "\u89E6\u6478\u70B9\u51FB\u5C4F\u5E55\u504F\u5DE6\u6216\u504F\u53F3";
        this.title = title;
        this.volume = volume;
        // e.g. a volume of 30 shows as "30%".
        valueText = (new StringBuffer()).append(volume).append("%").toString();
        itemHeight = (ImageLoader.fontHeight + 2) << 1;
    }

    public final boolean onTap(int x)
    {
        // left half of the item lowers the volume, right half raises it
        if (x < lastX + (lastWidth >> 1))
            onLeftKey();
        else
            onRightKey();
        return false;
    }

    public final int getHeight()
    {
        return itemHeight + 4;
    }

    public final void keyPressed(int keyCode)
    {
    }

    // lowers the volume by one step of ten percent
    public final void onLeftKey()
    {
        // The guard only catches exactly zero, so the steps stop there when the value is a
        // multiple of ten.
        if (volume != 0)
        {
            volume -= 10;
            valueText = (new StringBuffer()).append(volume).append("%").toString();
        }
        // The value is saved even when it did not change, e.g. when already at zero.
        GameState.setSaveState(volume, false);
    }

    // raises the volume by one step of ten percent
    public final void onRightKey()
    {
        // From a multiple of ten this stops at 100.
        if (volume < 100)
        {
            volume += 10;
            valueText = (new StringBuffer()).append(volume).append("%").toString();
        }
        GameState.setSaveState(volume, false);
    }

    public final int paint(Graphics g, int x, int y, int width, boolean selected)
    {
        lastX = x;
        lastWidth = width;
        g.setColor(0);
        g.setColor(0x996600);
        // A shadow strip one pixel right and below sits under the row fill drawn next.
        g.fillRect(x + 1 + 1, y + 1, width - 2, itemHeight);
        if (selected)
            g.setColor(0x666666);
        else
            g.setColor(0x111111);
        g.fillRect(x + 1, y, width - 2, itemHeight);
        g.setColor(0xffffff);
        g.drawString(title, x + 1, y, 20);
        y += ImageLoader.fontHeight + 2;
        // One slot per ten percent, e.g. 70 gives 7 filled slots.
        int filledCount = volume / 10;
        // Ten slots share the width minus 30, e.g. width 200 gives 17-pixel slots placed every 20
        // pixels.
        int slotWidth = (width - 30) / 10;
        int slotHeight = ImageLoader.fontHeight + 2;
        g.setColor(0xcc00);
        int drawX = lastX + 1;
        for (int i = 0; i < filledCount; i++)
        {
            g.fillRect(drawX, y, slotWidth, slotHeight);
            // animFrame cycles through 0 to 16, so the outline shows on 8 of every 17 paints.
            if (animFrame < 8)
            {
                g.setColor(0xffff00);
                g.drawRect(drawX, y, slotWidth - 1, slotHeight - 1);
                g.setColor(0xcc00);
            }
            drawX += slotWidth + 3;
        }

        animFrame++;
        if (animFrame > 16)
            animFrame = 0;
        // At zero volume no slot is filled, so a blinking double outline marks the first slot
        // position instead.
        if (filledCount == 0 && animFrame < 8)
        {
            g.setColor(0xffff00);
            g.drawRect(drawX, y, slotWidth - 1, slotHeight - 1);
            g.drawRect(drawX + 1, y + 1, slotWidth - 3, slotHeight - 3);
        }
        // Anchor 17 is top and horizontal centre, so the percentage is centred on the row.
        ImageLoader.drawText(valueText, lastX + (lastWidth >> 1), y, 0xffffff, 0, 17, g);
        g.setColor(0xffffff);
        g.drawString(leftHint, lastX + (lastWidth >> 1), y + ImageLoader.fontHeight + 20, 17);
        g.drawString(rightHint, lastX + (lastWidth >> 1), y + ImageLoader.fontHeight + 20 + ImageLoader.fontHeight, 17);
        // The returned y is one line plus four pixels below the slot row. The hint lines extend
        // past it.
        return y += ImageLoader.fontHeight + 2 + 4;
    }

    public final void release()
    {
        // Drops the strings. Painting afterwards would have no text to draw.
        title = null;
        valueText = null;
        leftHint = null;
        rightHint = null;
    }
}
