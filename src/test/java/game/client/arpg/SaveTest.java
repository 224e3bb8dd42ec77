/*
 * Checks saving and loading through the save point and the System tab. Each test enters the game
 * first. The first test changes several values, saves at map 1's save point, walks away, undoes
 * the values and loads the first slot, expecting everything saved to come back. The other two fill
 * a slot and check that an occupied slot asks before it is overwritten and that key 0 deletes a
 * slot from either list.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dp.client.arpg.browerPanel.SaveMenuPanel;
import dp.client.arpg.role.RoleData;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    @Before
    public void inTheGame() throws Exception {
        GameHarness.enterGame();
    }

    @Test
    public void aSaveFromScriptOp36LoadsBackThroughTheSystemTab() throws Exception {
        // Each value set here differs from the one set after saving, so the asserts after loading
        // can tell restored data apart.
        RoleData.equipLevels[1] = 3;
        RoleData.skillLevels[2] = 4;
        GameState.playerStats[1] = 42;
        // 300 does not fit in a byte, so restoring it shows the coin count survives as a wider
        // value.
        GameState.lastCoins = 300; // the stage's starting diamonds, above a byte
        GameState.slotFlags[5] = 0;
        TileMap.tileStates[1] += 50; // a room visited before the save
        // The hero is placed on the save point, and the test waits until the script has shown the
        // save menu.
        GameHarness.placeHero(6, 16, 1); // map 1's save point runs script op 36
        GameHarness.waitFor(() -> GameHarness.scene() == GameScreen.instance.saveMenuScreen, 5000);
        // The cell and HP at the save point are what the load must bring back.
        int x = GameState.player.tileX, y = GameState.player.tileY, hp = GameState.player.getHp();
        GameHarness.press('5'); // 需要保存进度吗?
        GameHarness.press('5'); // the first slot, empty
        // The first slot is now named with a timestamp in the form yyyy-MM-dd HH:mm.
        assertTrue(GameState.loadAllSlotNames()[0][0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        GameHarness.press('5'); // 保存完毕!

        // Walking left moves the hero away, so that a restored position is visible.
        GameHarness.hold('4', 600);
        RoleData.equipLevels[1] = 1;
        RoleData.skillLevels[2] = 1;
        GameState.playerStats[1] = 0;
        GameState.lastCoins = 0;
        GameState.slotFlags[5] = -1;
        TileMap.tileStates[1] -= 50;
        GameHarness.openMenu(SaveMenuPanel.class);
        GameHarness.press('5'); // 读取进度
        // Loading replaces the player object, so the wait watches for a new non-null one; one more
        // frame lets the load settle.
        RoleData before = GameState.player;
        GameHarness.press('5'); // the first slot
        GameHarness.waitFor(() -> GameState.player != before && GameState.player != null, 5000);
        GameHarness.nextFrame();

        assertEquals(1, GameState.mapId);
        assertEquals(x, GameState.player.tileX);
        assertEquals(y, GameState.player.tileY);
        assertEquals(hp, GameState.player.getHp());
        assertEquals(3, RoleData.equipLevels[1]);
        assertEquals(4, RoleData.skillLevels[2]);
        assertEquals(42, GameState.playerStats[1]);
        assertEquals(300, GameState.lastCoins);
        assertEquals(0, GameState.slotFlags[5]);
        // The room's state was raised by 50 before the save and lowered by 50 after, so a value
        // above 50 shows the saved state came back.
        assertTrue(TileMap.tileStates[1] > 50);
    }

    @Test
    public void anOccupiedSlotAsksBeforeOverwritingAndKeyZeroDeletesIt() throws Exception {
        // Slot 1 is filled in advance; the prompt, one down and a confirm reach it, and the
        // overwrite dialog must appear instead of a save.
        GameState.saveSlot(1);
        EventActions.showSaveProgressPrompt();
        GameHarness.press('5');
        GameHarness.press('8');
        GameHarness.press('5'); // the second slot, occupied
        assertSame(GameScreen.instance.overwriteDialog, GameHarness.scene());
        GameHarness.press(-7);
        GameHarness.press(-7);

        GameHarness.openMenu(SaveMenuPanel.class);
        GameHarness.press('5'); // 读取进度
        // In the load list, down reaches slot 1, key 0 asks for deletion and 5 confirms; the
        // stored name becomes null.
        GameHarness.press('8');
        GameHarness.press('0'); // 是否删除记录?
        GameHarness.press('5');
        assertNull(GameState.loadAllSlotNames()[1]);
        GameHarness.press(-7);
        GameHarness.press(-7);
    }

    @Test
    public void keyZeroInTheSavePointsListDeletesAFilledSlotAndTheGameGoesOn() throws Exception {
        // Slot 2 is filled in advance; in the save list, two downs reach it and key 0 opens the
        // delete dialog.
        GameState.saveSlot(2);
        EventActions.showSaveProgressPrompt(); // script op 36
        GameHarness.press('5');
        GameHarness.press('8');
        GameHarness.press('8');
        GameHarness.press('0'); // 是否删除记录?
        assertSame(GameScreen.instance.deleteDialog, GameHarness.scene());
        GameHarness.press('5');
        assertNull(GameState.loadAllSlotNames()[2]);
        // After deletion the row reads 无存档 and the save list stays open, so the game goes on from
        // there.
        assertEquals("无存档", ((String[]) GameHarness.field(GameScreen.instance.slotItems[2], "lines"))[0]);
        assertSame(GameScreen.instance.saveSlotDialog, GameHarness.scene());
        GameHarness.nextFrame();
        GameHarness.press(-7);
    }
}
