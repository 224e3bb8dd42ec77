/*
 * Shows a two-tab upgrade menu, one tab for weapon and armor and one for four attack skills, and
 * spends diamonds (GameState.playerStats[1]) to add points toward each item's next level. Picking
 * a tab builds a full-screen ScrollMenu of ProgressListItem rows from RoleData levels and points,
 * then pushes it onto ImageLoader.panelStack with this panel as listener. Fire, back and pointer
 * events from that menu and from the message boxes it opens come back through onTabEvent,
 * onBackPressed and onPointer. Each point is written to the row and to RoleData; filling a row
 * raises the level, applies its effect and, below level 5, empties the row again.
 */
package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.PanelListener;
import game.client.arpg.ArpgImages;
import game.client.arpg.EventActions;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import dp.client.arpg.listItem.ProgressListItem;
import dp.client.arpg.role.RoleData;
import app.client.gui.MessageBox;
import app.client.gui.ScrollMenu;
import app.client.gui.ScrollingText;

import javax.microedition.lcdui.Graphics;

public final class UpgradePanel extends Panel implements PanelListener {
    /**
     * The selection index of this list picks both the dialog to open and the entry of hints, so
     * hints and tabNames must stay two entries long, in the same order.
     */
    ScrollMenu tabList;
    ScrollingText hintBar;
    String[] hints = new String[]{"提升武器和铠甲等级", "提升攻击技能的等级"};
    String[] tabNames = new String[]{"装备技能", "攻击技能"};
    /**
     * Rebuilt each time the first tab is opened, and compared by identity in onTabEvent and
     * onPointer to tell which dialog sent an event.
     */
    ScrollMenu weaponDialog;
    ScrollMenu skillDialog;
    /**
     * Row 0 is the weapon and row 1 is the armor; each row's current value is kept equal to
     * RoleData.equipPoints at the same index.
     */
    ProgressListItem[] weaponItems;
    /**
     * Rows 0 to 3 map to RoleData.skillLevels and skillPoints at the same index.
     */
    ProgressListItem[] skillItems;
    /**
     * alertBox is opened when diamonds run out and resultBox after a level-up; dismissing either
     * one pops it and clears both fields.
     */
    MessageBox alertBox;
    MessageBox resultBox;

    public final void onShow() {

        int y;
        // The tab list is four rows of fontHeight + 5 tall; with fontHeight 12 that gives 68 px. y
        // keeps the panel top for the next line.
        this.tabList = new ScrollMenu(this.left + 8, y = this.top, this.width - 16, (ImageLoader.fontHeight + 4 + 1) << 2, (byte)1);
        this.tabList.addTexts(this.tabNames);
        // The left-to-right evaluation here reads y as the panel top, then reassigns it to the
        // hint height (fontHeight + 6) * 2. This places the hint bar so its bottom sits 10 px
        // above the panel's bottom; with fontHeight 12 it is 36 px tall.
        this.hintBar = new ScrollingText(this.left + 8, y + this.height - (y = (ImageLoader.fontHeight + 4 + 2) << 1) - 10, this.width - 16, y);
        this.hintBar.setTextWithMargin(this.hints[0], 6);
        this.hintBar.setAlign((byte)1);
    }

    /**
     * Builds the dialog for the current tab from RoleData and pushes it above this panel. Levels
     * are expected in 1..5, because names are indexed by level - 1.
     */
    public final void openSelectedList() {
        if (this.tabList.getItemCount() == 0) {
            return;
        }
        int selection;
        if ((selection = this.tabList.getSelection()) == 0) {
                this.weaponItems = new ProgressListItem[2];
                // At level 5 the limit is taken from index 3, the level 4 threshold, so the limit
                // arrays need only four entries. Below 5, the limit for level L is at index L - 1.
                this.weaponItems[0] = new ProgressListItem(GameText.swordNames[RoleData.equipLevels[0] - 1], RoleData.equipPoints[0], RoleData.equipLevels[0] == 5? RoleData.weaponPointLimits[3] : RoleData.weaponPointLimits[RoleData.equipLevels[0] - 1]);
                this.weaponItems[1] = new ProgressListItem(GameText.armorNames[RoleData.equipLevels[1] - 1], RoleData.equipPoints[1], RoleData.equipLevels[1] == 5? RoleData.armorPointLimits[3] : RoleData.armorPointLimits[RoleData.equipLevels[1] - 1]);
                // selection is reused here as twice a row's height, which offsets the sub bars
                // below the two rows.
                selection = this.weaponItems[0].getHeight() << 1;
                this.weaponItems[0].setSubBar(this.left + 2, this.top + selection + 10, this.width, this.height - selection,  "提升攻击力,升级后更换武器外观");
                this.weaponItems[1].setSubBar(this.left + 2, this.top + selection + 10, this.width, this.height - selection, "增加自身的防御力");

                this.weaponItems[0].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);
                this.weaponItems[1].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);

                this.weaponDialog = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0);
                this.weaponDialog.setAnchor((byte)0, (byte)1);
                // Setting the listener routes this dialog's fire, back and pointer events to
                // onTabEvent, onBackPressed and onPointer.
                this.weaponDialog.listener = this;
                this.weaponDialog.setText(this.tabNames[0]);
                this.weaponDialog.addItems(this.weaponItems);
                this.weaponDialog.layout(false);
                ImageLoader.panelStack.pushPanel(this.weaponDialog, false);
            
            return;
        }
        if (selection == 1) {
                this.skillItems = new ProgressListItem[4];
                // Each skill title is a fixed skill name followed by the level name; the limit
                // follows the same level 5 rule as the equipment rows.
                this.skillItems[0] = new ProgressListItem("暗黑血印 " + GameText.levelNames[RoleData.skillLevels[0] - 1],RoleData.skillPoints[0], RoleData.skillLevels[0] == 5? RoleData.skillPointLimits[3] : RoleData.skillPointLimits[RoleData.skillLevels[0] - 1]);
                this.skillItems[1] = new ProgressListItem("地狱加隆炮 " + GameText.levelNames[RoleData.skillLevels[1] - 1], RoleData.skillPoints[1], RoleData.skillLevels[1] == 5? RoleData.skillPointLimits[3] : RoleData.skillPointLimits[RoleData.skillLevels[1] - 1]);
                this.skillItems[2] = new ProgressListItem("冲天海旋斩 " + GameText.levelNames[RoleData.skillLevels[2] - 1], RoleData.skillPoints[2], RoleData.skillLevels[2] == 5? RoleData.skillPointLimits[3] : RoleData.skillPointLimits[RoleData.skillLevels[2] - 1]);
                this.skillItems[3] = new ProgressListItem("暗黑空间 " + GameText.levelNames[RoleData.skillLevels[3] - 1], RoleData.skillPoints[3], RoleData.skillLevels[3] == 5? RoleData.skillPointLimits[3] : RoleData.skillPointLimits[RoleData.skillLevels[3] - 1]);
                
                this.skillItems[0].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);
                this.skillItems[1].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);
                this.skillItems[2].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);
                this.skillItems[3].setIcon(ArpgImages.itemIcon, this.left + 5, GameState.screenHeight - 40);

                this.skillDialog = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0);
                this.skillDialog.setAnchor((byte)0, (byte)1);
                this.skillDialog.listener = this;
                this.skillDialog.setText(this.tabNames[1]);
                this.skillDialog.addItems(this.skillItems);
                this.skillDialog.layout(false);
                ImageLoader.panelStack.pushPanel(this.skillDialog, false);
            
        }
    }

    public final void onTabEvent(Panel panel) {
        // the key is consumed, so one press of ok spends one diamond and not one per frame held
        ImageLoader.clearKeyState();
        // A message box was dismissed. Popping it reveals the dialog underneath, and both box
        // fields are cleared because only one box is open at a time.
        if (panel == this.alertBox || panel == this.resultBox) {
            ImageLoader.panelStack.popPanel(false);
            this.alertBox = null;
            this.resultBox = null;
            return;
        }
        int selection;
        if (panel == this.weaponDialog) {
            // every upgrade point costs one diamond (playerStats[1])
            if (GameState.playerStats[1] <= 0) {
                this.alertBox = new MessageBox("钻石不足!\n温磬提示:可通过#r杀怪#获得，或者用#r暗黑血印#获取更多的钻石",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                this.alertBox.listener = this;
                ImageLoader.panelStack.pushPanel(this.alertBox, false);
                return;
            }
            // Each case spends a point only while current < total. When a row is at level 5 and
            // full, the switch falls to break, so no diamond is spent and no box is shown.
            switch (selection = this.weaponDialog.getSelection()) {
            case 0:
                if (this.weaponItems[0].current < this.weaponItems[0].total) {
                    // The pre-increment stores the new value both in the row and in RoleData,
                    // keeping the saved progress in step with the bar.
                    RoleData.equipPoints[0] = ++this.weaponItems[0].current;
                    this.weaponItems[0].setProgress(this.weaponItems[0].current, this.weaponItems[0].total);
                    // Reaching the limit levels the weapon up, for example from 1 to 2; the level
                    // < 5 test stops the level at 5.
                    if (this.weaponItems[0].current >= this.weaponItems[0].total && RoleData.equipLevels[0] < 5) {
                        RoleData.equipLevels[0]++;
                        // Raising the weapon level recalculates max HP and refreshes the menu's
                        // first tab, so the stat lines there show the new values.
                        GameState.player.refreshMaxHp();
                        GameScreen.instance.menuPanel.firstTab.refreshLines();
                        this.weaponItems[0].setTitle(GameText.swordNames[RoleData.equipLevels[0] - 1]);
                        // The weapon reaching level 2, 4 or 5 enables slot 7, 8 or 9 respectively;
                        // level 3 enables nothing.
                        if (RoleData.equipLevels[0] == 2) {
                            EventActions.enableSlot((byte)7, false);
                        } else if (RoleData.equipLevels[0] == 4) {
                            EventActions.enableSlot((byte)8, false);
                        } else if (RoleData.equipLevels[0] == 5) {
                            EventActions.enableSlot((byte)9, false);
                        }

                        // Below level 5 the bar restarts at 0 against the next level's limit. At
                        // level 5, current stays equal to total, so later presses are refused by
                        // the test above.
                        if (RoleData.equipLevels[0] != 5) {
                            this.weaponItems[0].current = 0;
                            RoleData.equipPoints[0] = this.weaponItems[0].current;
                            this.weaponItems[0].setProgress(this.weaponItems[0].current, RoleData.weaponPointLimits[RoleData.equipLevels[0] - 1]);
                        }
                        // The level was just incremented and level 2 is the first possible result,
                        // so level - 2 indexes the text: going from 1 to 2 shows
                        // swordUpgradeTexts[0].
                        this.resultBox = new MessageBox(GameText.swordUpgradeTexts[RoleData.equipLevels[0] - 2],  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                       
                        // The sword image follows the new level, using the same level - 1 index as
                        // the names.
                        GameState.player.setSwordImage(1, RoleData.equipLevels[0] - 1);
                    }
                    // The diamond is charged after any level-up, whether or not the level changed.
                    // GameText.flag is then rebuilt as the count's decimal string.
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    return;
                }
                break;
            case 1:
                if (this.weaponItems[1].current < this.weaponItems[1].total) {
                    RoleData.equipPoints[1] = ++this.weaponItems[1].current;
                    this.weaponItems[1].setProgress(this.weaponItems[1].current, this.weaponItems[1].total);
                    // Armor follows the same steps as the weapon, but it refreshes max MP instead
                    // of HP, enables no slots and changes no image.
                    if (this.weaponItems[1].current >= this.weaponItems[1].total && RoleData.equipLevels[1] < 5) {
                        RoleData.equipLevels[1]++;
                        GameState.player.refreshMaxMp();
                        GameScreen.instance.menuPanel.firstTab.refreshLines();
                        
                        this.weaponItems[1].setTitle(GameText.armorNames[RoleData.equipLevels[1] - 1]);
                        if (RoleData.equipLevels[1] != 5) {
                            this.weaponItems[1].current = 0;
                            RoleData.equipPoints[1] = this.weaponItems[1].current;
                            this.weaponItems[1].setProgress(this.weaponItems[1].current, RoleData.armorPointLimits[RoleData.equipLevels[1] - 1] );
                        }
                        this.resultBox = new MessageBox("恭喜你!防具等级了!你显得更加的强壮,继续前进吧",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                    }
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    return;
                }
                break;
            }
            
        } else if (panel == this.skillDialog) {
            // The skill dialog repeats the diamond check before any case, so an empty purse never
            // reaches a skill row.
            if (GameState.playerStats[1] <= 0) {
                this.alertBox = new MessageBox("钻石不足!\n温磬提示:可通过#r杀怪#获得，或者用#r暗黑血印#获取更多的钻石",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                this.alertBox.listener = this;
                ImageLoader.panelStack.pushPanel(this.alertBox, false);
                return;
            }
            switch (selection = this.skillDialog.getSelection()) {
            case 0: {
                if (this.skillItems[0].current < this.skillItems[0].total) {
                    this.skillItems[0].current++;
                    RoleData.skillPoints[0] = this.skillItems[0].current;
                    this.skillItems[0].setProgress(this.skillItems[0].current, this.skillItems[0].total);
                    // Filling a skill row raises that skill's level and passes its index to
                    // applySkillLevel, so the player object picks up the new level.
                    if (this.skillItems[0].current >= this.skillItems[0].total && RoleData.skillLevels[0] < 5) {
                        RoleData.skillLevels[0]++;
                        GameState.player.applySkillLevel((byte)0);
                        this.skillItems[0].setTitle("暗黑血印 " + GameText.levelNames[RoleData.skillLevels[0] - 1]);
                        // The reset and level-5 rule are the same as for equipment: a maxed skill
                        // keeps a full bar and stops accepting points.
                        if (RoleData.skillLevels[0] != 5) {
                            this.skillItems[0].current = 0;
                            RoleData.skillPoints[0] = this.skillItems[0].current;
                            this.skillItems[0].setProgress(this.skillItems[0].current, RoleData.skillPointLimits[RoleData.skillLevels[0] - 1] );
                        }
                        this.resultBox = new MessageBox("恭喜你!技能等级了!好好利用自已的东西,静下心来体会!",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                        
                        
                    }
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    return;
                }
                break;
            }
            case 1: {
                if (this.skillItems[1].current < this.skillItems[1].total) {
                    this.skillItems[1].current++;
                    RoleData.skillPoints[1] = this.skillItems[1].current;
                    this.skillItems[1].setProgress(this.skillItems[1].current, this.skillItems[1].total);
                    if (this.skillItems[1].current >= this.skillItems[1].total && RoleData.skillLevels[1] < 5) {
                        RoleData.skillLevels[1]++;
                        GameState.player.applySkillLevel((byte) 1);
                        this.skillItems[1].setTitle("地狱加隆炮 " + GameText.levelNames[RoleData.skillLevels[1] - 1] );
                        if (RoleData.skillLevels[1] != 5) {
                            this.skillItems[1].current = 0;
                            RoleData.skillPoints[1] = this.skillItems[1].current;
                            this.skillItems[1].setProgress(this.skillItems[1].current, RoleData.skillPointLimits[RoleData.skillLevels[1] - 1]);
                        }
                        this.resultBox = new MessageBox("恭喜你!技能等级了!也许你已经明白,休养是必须的!",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                        
                        
                    }
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    return;
                }
                break;
            }
            case 2: {
                if (this.skillItems[2].current < this.skillItems[2].total) {
                    this.skillItems[2].current++;
                    RoleData.skillPoints[2] = this.skillItems[2].current;
                    this.skillItems[2].setProgress(this.skillItems[2].current, this.skillItems[2].total);
                    if (this.skillItems[2].current >= this.skillItems[2].total && RoleData.skillLevels[2] < 5) {
                        RoleData.skillLevels[2]++;
                        GameState.player.applySkillLevel((byte) 2);
                        this.skillItems[2].setTitle("冲天海旋斩 " + GameText.levelNames[RoleData.skillLevels[2] - 1] );
                        if (RoleData.skillLevels[2] != 5) {
                            this.skillItems[2].current = 0;
                            RoleData.skillPoints[2] = this.skillItems[2].current;
                            this.skillItems[2].setProgress(this.skillItems[2].current, RoleData.skillPointLimits[RoleData.skillLevels[2] - 1] );
                        }
                        this.resultBox = new MessageBox("恭喜你!技能等级了!还晕吗？还好没吐！再练练",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                       
                        
                    }
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    return;
                }
                break;
            }
            case 3:
                // The last case ends without a return, but the method finishes anyway right after
                // the switch.
                if (this.skillItems[3].current < this.skillItems[3].total) {
                    this.skillItems[3].current++;
                    RoleData.skillPoints[3] = this.skillItems[3].current;
                    this.skillItems[3].setProgress(this.skillItems[3].current, this.skillItems[3].total);
                    if (this.skillItems[3].current >= this.skillItems[3].total && RoleData.skillLevels[3] < 5) {
                        RoleData.skillLevels[3]++;
                        GameState.player.applySkillLevel((byte) 3);
                        this.skillItems[3].setTitle("暗黑空间 " + GameText.levelNames[RoleData.skillLevels[3] - 1] );
                        if (RoleData.skillLevels[3] != 5) {
                            this.skillItems[3].current = 0;
                            RoleData.skillPoints[3] = this.skillItems[3].current;
                            this.skillItems[3].setProgress(this.skillItems[3].current, RoleData.skillPointLimits[RoleData.skillLevels[3] - 1] );
                        }
                        this.resultBox = new MessageBox("恭喜你!技能等级了!在黑暗中行走可不是件容易的事情",  null, (byte)0, (byte)-1, (byte)0, 0, 0);
                        this.resultBox.listener = this;
                        ImageLoader.panelStack.pushPanel(this.resultBox, true);
                       
                    }
                    --GameState.playerStats[1];
                    GameText.flag = null;
                    GameText.flag = GameState.playerStats[1] + "";
                    
                }
            }
            
        }
    }

    public final void onBackPressed(Panel panel) {
        ImageLoader.panelStack.popPanel(false);
    }

    /**
     * The tab list consumes the key first, so the hint read afterwards matches the new selection;
     * only key codes 1 and 2 update it.
     */
    public final void handleKey(int keyCode) {
        this.tabList.handleKey(keyCode);
        if (keyCode == 1 || keyCode == 2) {
            this.hintBar.setText(this.hints[this.tabList.getSelection()]);
        }
    }

    public final void paint(Graphics g) {
        this.tabList.paint(g);
        this.hintBar.paint(g);
    }

    /**
     * Drops the tab list, hint bar, text tables and dialogs. paint, handleKey and handlePointer
     * use tabList and hintBar, so they must not run after this.
     */
    public final void release() {
        this.tabList = null;
        this.hintBar = null;
        this.hints = null;
        this.tabNames = null;
        this.weaponDialog = null;
        this.skillDialog = null;
    }

    /**
     * A tap that the tab list reports as a hit opens that tab's dialog. The method returns false
     * either way.
     */
    public final boolean handlePointer(int x, int y) {
        if (this.tabList.handlePointer(x, y)) {
            this.openSelectedList();
        }
        return false;
    }

    /**
     * The OK key and a recognised tap both take this path, so the diamond check and spending
     * behave the same for both inputs.
     */
    public final void onFire(Panel panel) {
        this.onTabEvent(panel);
    }

    /**
     * For the two dialogs, a tap that the dialog accepts counts as a fire. Other panels, such as
     * the message boxes, only receive the pointer. The method always returns false.
     */
    public final boolean onPointer(Panel panel, int x, int y) {
        if (panel == this.weaponDialog) {
            if (panel.handlePointer(x, y)) {
                this.onTabEvent(panel);
            }
        } else if (panel == this.skillDialog) {
            if (panel.handlePointer(x, y)) {
                this.onTabEvent(panel);
            }
        } else {
            panel.handlePointer(x, y);
        }
        return false;
    }
}
