/*
 * A menu row that shows a title, a "current/total" count on the right and a horizontal bar filled
 * in proportion to current over total. It can also show a scrolling text box, drawn only while the
 * row is selected, and an icon. The count string is built in the constructor and rebuilt by
 * setProgress, so writing the public current and total fields directly leaves the shown text
 * stale. paint returns the y just below what it drew, while getHeight gives the slot the list
 * reserves. Taps and left/right keys do nothing.
 */
package dp.client.arpg.listItem;

import dp.client.ImageLoader;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import app.client.gui.MenuItem;
import app.client.gui.ScrollingText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressListItem extends MenuItem
{

    String title;
    String countText;
    public int current;
    public int total;
    int itemHeight;
    ScrollingText subBar;
    boolean hasSubBar;
    Image icon;
    int iconX;
    int iconY;

    public ProgressListItem(String title, int current, int total)
    {
        this.title = title;
        this.current = current;
        this.total = total;
        countText = (new StringBuffer()).append(current).append("/").append(total).toString();
        // Room for two text lines of font height plus two pixels each, e.g. a font height of 12
        // gives 14 << 1 = 28.
        itemHeight = (ImageLoader.fontHeight + 2) << 1;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setProgress(int current, int total)
    {
        this.current = current;
        this.total = total;
        countText = null;
        // The count text is rebuilt from the new values, e.g. 3 and 10 give "3/10".
        countText = (new StringBuffer()).append(this.current).append("/").append(this.total).toString();
    }

    public final void setSubBar(int x, int y, int width, int height, String text)
    {
        hasSubBar = true;
        // Each call replaces the box. Its coordinates are absolute, since paint draws it without
        // offsetting by the row position.
        subBar = new ScrollingText(x, y, width, height);
        subBar.setText(text);
    }

    public final void setIcon(Image image, int x, int y)
    {
        icon = image;
        iconX = x;
        iconY = y;
    }

    private void paintIcon(Graphics g)
    {
        // The clip is 16 pixels high, matching the icon size used for the text offset below.
        g.setClip(iconX, iconY, GameState.screenWidth, 16);
        g.drawImage(icon, iconX, iconY, 20);
        // The text starts two pixels to the right of the 16-pixel icon.
        GameState.drawText(GameText.flag, ArpgImages.numStoneImage, iconX + 16 + 2, iconY + 16, 6, 7, 36, g);
    }

    public final boolean onTap(int x)
    {
        return false;
    }

    public final void onLeftKey()
    {
    }

    public final void onRightKey()
    {
    }

    private static void drawBar(Graphics g, int x, int y, int width, int height, int filledWidth, int filledHeight, int emptyColor, int frameColor, int filledColor)
    {
        g.setColor(emptyColor);
        g.fillRect(x, y, width, height);
        g.setColor(frameColor);
        // The frame is inset by one pixel on each side, and the fill starts two pixels in so it
        // sits inside the frame.
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(filledColor);
        g.fillRect(x + 2, y + 2, filledWidth, filledHeight);
    }

    public final int paint(Graphics g, int x, int y, int width, boolean selected)
    {
        // The whole row is drawn one pixel to the right of the given x.
        x++;
        g.setClip(x, y, width, itemHeight);
        if (selected)
        {
            g.setColor(0x660000);
            g.fillRect(x + 3, y + 3, width - 6, itemHeight - 6);
            // The anchors 20, 24, 36 and 40 are top-left, top-right, bottom-left and bottom-right,
            // so each corner image hugs its own corner of the row.
            g.drawImage(ArpgImages.ui1Images[0], x, y, 20);
            g.drawImage(ArpgImages.ui1Images[1], x + width, y, 24);
            g.drawImage(ArpgImages.ui1Images[2], x, y + itemHeight, 36);
            g.drawImage(ArpgImages.ui1Images[3], x + width, y + itemHeight, 40);
        } else
        {
            g.setColor(0x666666);
            g.fillRect(x + 3, y + 3, width - 6, itemHeight - 6);
        }
        g.setColor(0xffffff);
        g.drawString(title, x + 10, y + (ImageLoader.fontHeight >> 2), 20);
        g.drawString(countText, (x + width) - 10, y + (ImageLoader.fontHeight >> 2), 24);
        y += ImageLoader.fontHeight + 2 + (ImageLoader.fontHeight >> 2);
        // Fill width is current * (width - 14) / total, e.g. width 200, current 3 and total 10
        // give 3 * 186 / 10 = 55 pixels. total must not be zero because it is the divisor.
        ProgressListItem.drawBar(g, x + 5, y, width - 10, 12, (current * ((width - 10) - 4)) / total, 8, 0, 0x999999, 0xffffff);
        y += (ImageLoader.fontHeight + 2) - (ImageLoader.fontHeight >> 2);
        // The sub bar needs both a prior setSubBar call and the selected state.
        if (hasSubBar && selected)
            subBar.paint(g);
        if (icon != null)
            paintIcon(g);
        // The returned y is eight pixels below the bar's top, matching its 12-pixel box minus the
        // inset.
        return y + 8;
    }

    public final int getHeight()
    {
        // Four pixels of spacing on each side of the row.
        return itemHeight + 4 + 4;
    }

    public final void keyPressed(int keyCode)
    {
    }
}
