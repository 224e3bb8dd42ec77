/*
 * Runs an in-game options menu whose entries open child panels for loading, volume, help,
 * returning to the title, and saving. Each child is pushed onto ImageLoader.panelStack with this
 * object as its listener. The children report back through onTabEvent, onFire and onBackPressed,
 * which compare the sender against the stored child fields to decide whether to save, load, clear
 * or pop. The two slot lists share slotItems and slotUsed, which are rebuilt from
 * GameState.loadAllSlotNames each time a list opens. Confirming a return to the title sets
 * exitPending, and the next key press then replaces every scene with a title screen.
 */
package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.PanelListener;
import game.client.arpg.EventActions;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import game.client.arpg.TitleScreen;
import dp.client.arpg.listItem.RecordListItem;
import dp.client.arpg.listItem.VolumeListItem;
import app.client.gui.MessageBox;
import app.client.gui.ScrollMenu;
import app.client.gui.TabContainer;
import app.client.gui.ScrollingText;

import javax.microedition.lcdui.Graphics;

/**
 * SaveMenuPanel manages the in-game menu with the save/load slot lists,
 * volume, help and the related dialogs.
 */
public final class SaveMenuPanel extends Panel implements PanelListener
{
    ScrollMenu mainMenu;
    ScrollMenu saveList;
    ScrollMenu loadList;
    ScrollMenu volumeList;
    TabContainer helpText;
    /**
     * Holds one entry for each of slots 0 to 2: -1 marks an empty slot, and any other value is the
     * slot's own index. Whichever slot list opened last fills it.
     */
    int[] slotUsed;
    MessageBox backConfirm;
    MessageBox overwriteConfirm;
    RecordListItem[] slotItems;
    public MessageBox clearConfirm;
    /**
     * Set once the return-to-title dialog is confirmed; from then on handleKey performs the exit
     * instead of routing keys.
     */
    boolean exitPending;

    /**
     * Creates the main menu from the option names.
     */
    public final void onShow()
    {
        mainMenu = new ScrollMenu(left, top, width, height, (byte)1);
        mainMenu.addTexts(GameText.optionNames);
    }

    /**
     * Opens the page for the selected main menu entry.
     */
    public final void onMenuSelect()
    {
        // Selection 0 opens the load list, 1 the volume list, 2 the help page, 3 the return
        // confirmation and 4 the save list; any other value does nothing.
        int selection = mainMenu.getSelection();
        switch (selection)
        {
            case 0:
                {
                    String[][] loadSlots = GameState.loadAllSlotNames();
                    slotItems = new RecordListItem[loadSlots.length];
                    slotUsed = null;
                    slotUsed = new int[3];
                    // Every slot starts as empty. The loop below marks only slots that returned a
                    // name array, so a null slot still gets a list row but stays -1 here.
                    slotUsed[0] = slotUsed[1] = slotUsed[2] = -1;
                    for (int slotIndex = 0; slotIndex < loadSlots.length; slotIndex++)
                    {
                        if (loadSlots[slotIndex] != null)
                        {
                            slotItems[slotIndex] = new RecordListItem(loadSlots[slotIndex], slotIndex);
                            slotUsed[slotIndex] = slotIndex;
                        }
                        else
                        {
                            slotItems[slotIndex] = new RecordListItem(null, slotIndex);
                        }
                    }
                    // The list covers the full screen and sends its events back here through
                    // listener.
                    loadList = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0);
                    loadList.setAnchor((byte)0, (byte)1);
                    loadList.listener = this;
                    loadList.setText(GameText.optionNames[0]);
                    loadList.addItems(slotItems);
                    loadList.layout(false);
                    ImageLoader.panelStack.pushPanel(loadList, false);
                }
                break;

            case 1:
                volumeList = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0);
                volumeList.setAnchor((byte)0, (byte)1);
                volumeList.listener = this;
                volumeList.setText(GameText.optionNames[1]);
                // The volume row starts from GameState.getSaveState(); the value is stored when
                // the list is backed out of, in onBackPressed.
                volumeList.addItem(new VolumeListItem("音量", GameState.getSaveState()));
                ImageLoader.panelStack.pushPanel(volumeList, false);
                break;

            case 2:
                helpText = new TabContainer(0, 0, GameState.screenWidth, GameState.screenHeight);
                helpText.listener = this;
                helpText.setAnchor((byte)-1, (byte)1);
                ScrollingText helpPage = new ScrollingText(left, top, width, height);
                helpText.addTab(GameText.optionNames[2], helpPage);
                helpPage.setText("操作说明：\n方向键、数字键2、4、6、8：\n 光标/人物的上、左、右、下移动\n左功能键、确认键、数字键5：\n 选择/对话互动\n右功能键：取消/返回\n【触摸屏操作】\n非战斗状态时，点击屏幕可进行人物移动，选择NPC，对话等操作\n不同屏幕区域对应不同的数字键值，参照下图：\n1       2       3\n4       5       6\n7       8       9\n星       0        井\n");
                ImageLoader.panelStack.pushPanel(helpText, false);
                break;

            case 3:
                backConfirm = new MessageBox("确定要返回主菜单吗?", null, (byte)0, (byte)1, (byte)0, 0, 0);
                backConfirm.listener = this;
                ImageLoader.panelStack.pushPanel(backConfirm, false);
                break;

            case 4:
                {
                    // Builds the same slot rows and slotUsed table as the load branch, so the
                    // overwrite check sees the current saved state.
                    String[][] saveSlots = GameState.loadAllSlotNames();
                    slotItems = new RecordListItem[saveSlots.length];
                    slotUsed = null;
                    slotUsed = new int[3];
                    slotUsed[0] = slotUsed[1] = slotUsed[2] = -1;
                    for (int slotIndex = 0; slotIndex < saveSlots.length; slotIndex++)
                    {
                        if (saveSlots[slotIndex] != null)
                        {
                            slotItems[slotIndex] = new RecordListItem(saveSlots[slotIndex], slotIndex);
                            slotUsed[slotIndex] = slotIndex;
                        }
                        else
                        {
                            slotItems[slotIndex] = new RecordListItem(null, slotIndex);
                        }
                    }
                    saveList = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0);
                    saveList.setAnchor((byte)0, (byte)1);
                    saveList.listener = this;
                    saveList.setText(GameText.optionNames[4]);
                    saveList.addItems(slotItems);
                    saveList.layout(false);
                    ImageLoader.panelStack.pushPanel(saveList, false);
                }
                break;
        }
    }

    /**
     * Handles confirmations coming from the child menus and dialogs.
     */
    public final void onTabEvent(Panel sender)
    {
        int selection;
        MessageBox resultBox;

        // Pops the dialog, opens a GUI panel through EventActions and sets exitPending; the switch
        // to the title screen waits for the next key press.
        if (sender == backConfirm)
        {
            ImageLoader.panelStack.popPanel(false);
            EventActions.showGuiPanel(0, 8, true);
            exitPending = true;
            return;
        }

        if (sender == overwriteConfirm)
        {
            // The overwrite was confirmed from the save list, so its selection is still the target
            // slot. The two pops remove the dialog and the save list before the result box is
            // shown.
            selection = saveList.getSelection();
            GameState.saveSlot(selection);
            ImageLoader.panelStack.popPanel(false);
            ImageLoader.panelStack.popPanel(false);
            resultBox = new MessageBox("保存完毕!", null, (byte)0, (byte)-1, (byte)0, left, top);
            resultBox.listener = this;
            ImageLoader.panelStack.pushPanel(resultBox, false);
            return;
        }

        if (sender == saveList)
        {
            selection = saveList.getSelection();
            // A selection of -1 means no row is chosen, and the event is ignored. An occupied slot
            // asks for confirmation first, and the save then happens in the overwriteConfirm
            // branch. An empty slot is saved at once and only the save list is popped; for
            // example, choosing empty slot 2 saves slot 2 and then shows the result box.
            if (selection != -1)
            {
                if (slotUsed[selection] != -1)
                {
                    overwriteConfirm = new MessageBox("你要覆盖当前进度吗?", null, (byte)0, (byte)1, (byte)0, left, top);
                    overwriteConfirm.listener = this;
                    ImageLoader.panelStack.pushPanel(overwriteConfirm, false);
                    return;
                }

                GameState.saveSlot(selection);
            }
            else
            {
                return;
            }

            ImageLoader.panelStack.popPanel(false);
            resultBox = new MessageBox("保存完毕!", null, (byte)0, (byte)-1, (byte)0, left, top);
            resultBox.listener = this;
            ImageLoader.panelStack.pushPanel(resultBox, false);
            return;
        }

        if (sender == loadList)
        {
            selection = loadList.getSelection();
            // An unselected or empty slot leaves the list open and shows a notice; otherwise two
            // panels are popped before the game reloads from that slot.
            if (selection == -1 || slotUsed[selection] == -1)
            {
                resultBox = new MessageBox("记录为空,请重新选择!", null, (byte)0, (byte)-1, (byte)0, left, top);
                resultBox.listener = this;
                ImageLoader.panelStack.pushPanel(resultBox, false);
                return;
            }

            ImageLoader.panelStack.popPanel(false);
            ImageLoader.panelStack.popPanel(false);
            GameScreen.instance.reloadFromSlot(selection);
            return;
        }
        else if (sender == clearConfirm)
        {
            // 确认清除存档后的处理
            int selectedItem = mainMenu.getSelection();
            int slotIndex = 0;
            
            // The slot index comes from whichever list the main menu last opened; for any other
            // main selection it stays 0.
            if (selectedItem == 4) // 保存进度菜单
            {
                slotIndex = saveList.getSelection();
            }
            else if (selectedItem == 0) // 读取进度菜单
            {
                slotIndex = loadList.getSelection();
            }
            
            // 更新UI显示为空存档
            slotItems[slotIndex].setLines(new String[]{"无存档","",""});
            slotUsed[slotIndex] = -1;
            
            // 清除存档数据
            GameState.clearSlot(slotIndex);
            
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        // Any other sender, such as the result boxes, is popped only when its getAnchorX value is
        // not -1.
        int choice = sender.getAnchorX();
        if (choice != -1)
        {
            ImageLoader.panelStack.popPanel(false);
        }
    }

    /**
     * Handles cancellation coming from the child menus and dialogs.
     */
	public final void onBackPressed(Panel sender)
	{
        if (sender == backConfirm)
        {
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        // Backing out of a slot list or the help page pops just that panel, without saving.
        if (sender == saveList)
        {
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        if (sender == loadList)
        {
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        if (sender == volumeList)
        {
            // Writes the header before popping so the volume chosen in the list is kept.
            GameState.saveSlotHeader();
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        if (sender == helpText)
        {
            ImageLoader.panelStack.popPanel(false);
            return;
        }

        // For other senders the anchor Y value decides, in the same way onTabEvent uses anchor X.
        int cancelChoice = sender.getAnchorY();
        if (cancelChoice != -1)
        {
            ImageLoader.panelStack.popPanel(false);
        }
    }

    /**
     * Treats a confirmation like a dialog result.
     */
	public final void onFire(Panel sender)
	{
        // Fire events follow exactly the same path as tab events.
        onTabEvent(sender);
    }

    /**
     * Handles a key press. After the exit confirmation the title screen is
     * shown, other keys are routed to the main menu.
     */
    public final void handleKey(int keyCode)
    {
        // Once the flag is set, any key code triggers the exit; the pending scene is set only
        // after all scenes are popped.
        if (exitPending)
        {
            ImageLoader.panelStack.popAllScenes();
            ImageLoader.panelStack.setPendingScene(new TitleScreen());
            return;
        }

        mainMenu.handleKey(keyCode);
    }

    public final void paint(Graphics g)
    {
        mainMenu.paint(g);
    }

    /**
     * Releases the menus and dialogs.
     */
    public final void release()
    {
        // Only drops references; slotItems, clearConfirm and exitPending keep their values.
        mainMenu = null;
        saveList = null;
        loadList = null;
        volumeList = null;
        helpText = null;
        slotUsed = null;
        backConfirm = null;
        overwriteConfirm = null;
    }

    /**
     * Routes pointer input to the main menu and opens the selected entry;
     * always returns false.
     */
    public final boolean handlePointer(int ptrX, int ptrY)
    {
        // When the main menu reports a pointer hit as handled, the chosen entry opens at once; key
        // input, by contrast, is only forwarded to the menu.
        if (mainMenu.handlePointer(ptrX, ptrY))
        {
            onMenuSelect();
        }
        return false;
    }

    /**
     * Routes pointer events to the child panel that received them.
     */
    public final boolean onPointer(Panel sender, int ptrX, int ptrY)
    {
        // The child's own result is ignored, so pointer events are never reported as consumed
        // here.
        sender.handlePointer(ptrX, ptrY);
        return false;
    }
}
