/*
 * A three-line save-record row in a list. Passing null lines to the constructor gives a fixed
 * placeholder first line and two empty lines. keyPressed compares against that same placeholder so
 * an empty slot can't be deleted. On key code 85 it opens a confirmation box on whichever screen
 * is active and makes that screen its listener so it handles the answer. release clears the array,
 * after which setLines no longer takes effect.
 */
package dp.client.arpg.listItem;

import dp.client.ImageLoader;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameScreen;
import game.client.arpg.TitleScreen;
import app.client.gui.MenuItem;
import app.client.gui.MessageBox;

import javax.microedition.lcdui.Graphics;

public final class RecordListItem extends MenuItem
{

    String[] lines;
    int rowHeight;

    public RecordListItem(String[] lines, int width)
    {
        // Three lines of font height plus two pixels each.
        rowHeight = (ImageLoader.fontHeight + 2) * 3;
        if (lines == null)
        {
            this.lines = new String[3];
            this.lines[0] = "\u65E0\u5B58\u6863";
            this.lines[1] = "";
            this.lines[2] = "";
            return;
        } else
        {
            this.lines = lines;
            return;
        }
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

    public final void setLines(String[] lines)
    {
        // Replacement only happens while an array is held, so after release this call has no
        // effect.
        if (this.lines != null)
            this.lines = lines;
    }

    public final int paint(Graphics g, int x, int y, int width, boolean selected)
    {
        if (selected)
        {
            g.setColor(0x660000);
            g.fillRect(x + 3, y + 3, width - 6, rowHeight - 6);
            g.drawImage(ArpgImages.ui1Images[0], x, y, 20);
            g.drawImage(ArpgImages.ui1Images[1], x + width, y, 24);
            g.drawImage(ArpgImages.ui1Images[2], x, y + rowHeight, 36);
            g.drawImage(ArpgImages.ui1Images[3], x + width, y + rowHeight, 40);
        } else
        {
            g.setColor(0x666666);
            g.fillRect(x + 3, y + 3, width - 6, rowHeight - 6);
        }
        g.setColor(0xffffff);
        // Exactly three lines are always drawn, so any array passed in must hold at least three
        // entries.
        for (int i = 0; i < 3; i++)
        {
            g.drawString(lines[i], x + 5, y + 1, 20);
            y += ImageLoader.fontHeight + 2;
        }

        // Three line steps plus four pixels, which matches the rowHeight + 4 reported by
        // getHeight.
        return y + 4;
    }

    public final int getHeight()
    {
        return rowHeight + 4;
    }

    public final void keyPressed(int keyCode)
    {
        // Only key code 85 starts a delete. Every other key is ignored.
        if (keyCode != 85)
            return;
        // The placeholder text marks an empty slot, which has nothing to delete.
        if (lines[0].equals("\u65E0\u5B58\u6863"))
            return;
        if (TitleScreen.instance != null)
        {
            // The checks run in order: title screen first, then the game screen's save-slot
            // dialog, then the menu tab. Only the first match gets a dialog.
            TitleScreen.instance.deleteDialog = new MessageBox("\u662F\u5426\u5220\u9664\u8BB0\u5F55?", null, (byte)0, (byte)1, (byte)0, 0, 0);
            ImageLoader.panelStack.pushPanel(TitleScreen.instance.deleteDialog, false);
            // The title screen becomes the listener and receives the user's choice.
            TitleScreen.instance.deleteDialog.listener = TitleScreen.instance;
            return;
        }
        // Applies only when the save-slot dialog is the root scene of the panel stack.
        if (GameScreen.instance != null && ImageLoader.panelStack.getRootScene() == GameScreen.instance.saveSlotDialog)
        {
            GameScreen.instance.deleteDialog = new MessageBox("\u662F\u5426\u5220\u9664\u8BB0\u5F55?", null, (byte)0, (byte)1, (byte)0, 0, 0);
            ImageLoader.panelStack.pushPanel(GameScreen.instance.deleteDialog, false);
            GameScreen.instance.deleteDialog.listener = GameScreen.instance;
            return;
        }
        // Fallback for any other game-screen state, where the menu's fifth tab owns the
        // confirmation and answers it.
        if (GameScreen.instance != null)
        {
            GameScreen.instance.menuPanel.fifthTab.clearConfirm = new MessageBox("\u662F\u5426\u5220\u9664\u8BB0\u5F55?", null, (byte)0, (byte)1, (byte)0, 0, 0);
            ImageLoader.panelStack.pushPanel(GameScreen.instance.menuPanel.fifthTab.clearConfirm, false);
            ((GameScreen.instance.menuPanel.fifthTab.clearConfirm)).listener = GameScreen.instance.menuPanel.fifthTab;
        }
    }

    public final void release()
    {
        if (lines != null)
        {
            // Each entry is nulled before the array reference is dropped.
            int count = lines.length;
            for (int i = 0; i < count; i++)
                lines[i] = null;

            lines = null;
        }
    }
}
