/*
 * Drives the in-game tabbed menu with key codes, after @Before has entered the game for each test.
 * Across these tests, 4 and 6 switch tabs, 2 and 8 move rows with wrap, 5 confirms and -7 backs
 * out one level. One test spends diamonds on a skill bar until the skill levels up, and another
 * returns to the title screen after a confirm.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.client.gui.MessageBox;
import dp.client.arpg.browerPanel.SaveMenuPanel;
import dp.client.arpg.browerPanel.StatusPanel;
import dp.client.arpg.browerPanel.UpgradePanel;
import dp.client.arpg.role.RoleData;
import dp.client.arpg.tabbedPanel.TabbedMenuPanel;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void inTheGame() throws Exception {
        GameHarness.enterGame();
    }

    @Test
    public void leftSoftKeyOpensTheMenuWhoseTabsSwitchWithLeftAndRight() throws Exception {
        TabbedMenuPanel menu = GameHarness.openMenu(StatusPanel.class);
        // Right goes from Status to Upgrade; two lefts then pass Status and wrap around to the
        // Save tab.
        GameHarness.press('6');
        assertTrue(menu.getSelected() instanceof UpgradePanel);
        GameHarness.press('4');
        GameHarness.press('4');
        assertTrue(menu.getSelected() instanceof SaveMenuPanel);
        GameHarness.press(-7);
        assertTrue(GameHarness.scene() instanceof GameScreen);
    }

    @Test
    public void eachOkSpendsOneDiamondForOnePointAndAFullBarRaisesTheFourthSkill() throws Exception {
        GameHarness.openMenu(UpgradePanel.class);
        // The test sets 5 diamonds in stat 1 and puts the fourth skill two points below the first
        // limit, so two confirms are enough to fill the bar.
        GameState.playerStats[1] = 5;
        RoleData.skillLevels[3] = 1;
        RoleData.skillPoints[3] = RoleData.skillPointLimits[0] - 2;
        GameHarness.press('8'); // 攻击技能
        // 8 moves down to the attack-skill row and 5 opens that list.
        GameHarness.press('5');
        GameHarness.press('2'); // up from the first row wraps to the fourth, 暗黑空间
        GameHarness.press('5');
        // One confirm costs one diamond (5 to 4) and adds one point, leaving the bar one short of
        // the limit.
        assertEquals(4, GameState.playerStats[1]);
        assertEquals(RoleData.skillPointLimits[0] - 1, RoleData.skillPoints[3]);
        // This confirm fills the bar: the level goes from 1 to 2, the points reset to 0, a diamond
        // is spent, and a message box reports the level-up.
        GameHarness.press('5');
        assertEquals(3, GameState.playerStats[1]);
        assertEquals(2, RoleData.skillLevels[3]);
        assertEquals(0, RoleData.skillPoints[3]);
        assertEquals(56, GameState.player.actionSlots[3]); // skill 55's next level
        assertTrue(GameHarness.scene() instanceof MessageBox);
        // 5 closes the message box, then two backs leave the skill list and the menu.
        GameHarness.press('5');
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertTrue(GameHarness.scene() instanceof GameScreen);
    }

    @Test
    public void backToTheMainMenuAsksFadesAndEndsOnTheTitleScreen() throws Exception {
        GameHarness.openMenu(SaveMenuPanel.class);
        GameHarness.press('2'); // up from 读取进度 wraps to 返回主菜单
        GameHarness.press('5');
        assertTrue(GameHarness.scene() instanceof MessageBox);
        // This second confirm accepts the message box's question; waitForTitle then waits out the
        // fade.
        GameHarness.press('5');
        GameHarness.waitForTitle();
    }
}
