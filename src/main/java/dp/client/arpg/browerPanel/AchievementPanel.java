package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import app.client.gui.ScrollMenu;
import app.client.gui.ScrollingText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * AchievementPanel displays task progress and rewards for the achievements screen.
 */
public final class AchievementPanel extends Panel
{
    ScrollMenu taskList;
    ScrollingText progressLabel;
    ScrollingText rewardLabel;
    Image[] icons;
    int selectedIndex;
    int lastIndex;

    /**
     * Creates the achievement panel and loads its icon images.
     */
    public AchievementPanel()
    {
        if (icons == null)
        {
            icons = ImageLoader.loadImages("/ui_12", 56, 13);
        }
    }

    String[] taskNames =
        {
            "收集第一颗钻石",
            "收集第100颗钻石",
            "收集第300颗钻石",
            "收集第500颗钻石",
            "收集第一个红蘑菇",
            "收集第一个蓝蘑菇",
            "武器成功升到2级",
            "武器成功升到4级",
            "武器成功升到5级",
            "杀敌50连击",
            "杀敌150连击",
            "杀敌200连击",
            "通关获得S评分",
            "连续3次获得S评分",
            "连续6次获得S评分",
            "游戏完整通关"};

    String[] taskRewards =
        {
            "钻石10颗",
            "钻石20颗",
            "钻石30颗",
            "钻石40颗",
            "钻石10颗",
            "钻石10颗",
            "钻石10颗",
            "钻石10颗",
            "钻石20颗",
            "钻石10颗",
            "钻石10颗",
            "钻石50颗",
            "钻石20颗",
            "钻石40颗",
            "钻石60颗",
            "无"};

    /**
     * Diamond reward amounts for each task entry.
     */
    public static int[] taskRewardCounts =
        {10, 20, 30, 40, 10, 10, 10, 10, 20, 10, 10, 50, 20, 40, 60, 0};

    /**
     * Initializes the task list and the progress and reward text blocks.
     */
    public final void onShow()
    {
        int itemCount = GameText.titleNames.length;
        taskList = new ScrollMenu(left + 8, top, width - 16, (ImageLoader.fontHeight + 8) * 2, (byte)0);
        for (int i = 0; i < itemCount; i++)
        {
            if (GameState.slotFlags[i] != -1)
            {
                taskList.addText(GameText.titleNames[i] + "(完成)");
            }
            else
            {
                taskList.addText(GameText.titleNames[i]);
            }
        }
        int yPos = top;
        yPos += taskList.getHeight() + 19;
        progressLabel = new ScrollingText(left + 3 + 8, yPos, width - 6 - 16, (ImageLoader.fontHeight + 2) * 2 + 8);
        progressLabel.setText(taskNames[0]);
        progressLabel.setAlign((byte)1);
        progressLabel.startDelay(5000);
        progressLabel.stopAutoScroll();
        yPos += progressLabel.getHeight() + 19;
        rewardLabel = new ScrollingText(left + 3 + 8, yPos, width - 6 - 16, ImageLoader.fontHeight + 2 + 8);
        rewardLabel.setText(taskRewards[0]);
        rewardLabel.setAlign((byte)1);
    }

    /**
     * Handles a key press for the achievement panel.
     * Routes navigation to the task list and updates progress/reward text when moving up or down.
     */
    public final void handleKey(int keyCode)
    {
        progressLabel.handleKey(0);
        taskList.handleKey(keyCode);
        if (keyCode == 1 || keyCode == 2)
        {
            int currentIndex = taskList.getSelection();
            progressLabel.setText(taskNames[currentIndex]);
            rewardLabel.setText(taskRewards[currentIndex]);
            lastIndex = currentIndex;
        }
    }

    /**
     * Draws the task list, the section icons and the text blocks.
     */
    public final void paint(Graphics g)
    {
        taskList.paint(g);
        int textX = left + 5 + 8;
        int yPos = top;
        yPos += taskList.getHeight();
        yPos += 2;
        g.setClip(left, top, width, height);
        g.drawImage(icons[0], textX, yPos, 20);
        progressLabel.paint(g);
        yPos = yPos + progressLabel.getHeight() + 6;
        yPos += 15;
        g.setClip(left, top, width, height);
        g.drawImage(icons[1], textX, yPos, 20);
        rewardLabel.paint(g);
    }

    /**
     * Releases resources used by this panel.
     */
    public final void release()
    {
        taskNames = null;
        taskRewards = null;
        taskList = null;
        progressLabel = null;
        rewardLabel = null;
        if (icons != null)
        {
            int count = icons.length;
            for (int i = 0; i < count; ++i)
            {
                icons[i] = null;
            }
            icons = null;
        }
    }

    /**
     * Routes pointer input to the task list and refreshes the texts when the
     * selection changes; always returns false.
     */
    public final boolean handlePointer(int ptrX, int ptrY)
    {
        taskList.handlePointer(ptrX, ptrY);
        selectedIndex = taskList.getSelection();
        if (lastIndex != selectedIndex)
        {
            progressLabel.setText(taskNames[selectedIndex]);
            rewardLabel.setText(taskRewards[selectedIndex]);
            lastIndex = selectedIndex;
        }
        return false;
    }
}
