/*
 * Checks the load list on the title screen across two starts of the game. The test walks the hero
 * down to tile row 19, fills save slots 1 and 2, and calls GameHarness.restart so that
 * afterRestart runs on a fresh start. afterRestart can therefore see only what the saves wrote. It
 * checks the rows of the slot dialog, the message for an empty slot, deleting a slot with key 0,
 * and finally loads slot 1 back onto map 1 at row 19.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.Panel;

import java.util.Vector;

import org.junit.Test;

public class LoadGameTest {

    @Test
    public void theLoadListShowsTheSavedSlotsAndASavedSlotStartsTheGameThere() throws Exception {
        GameHarness.enterGame();
        GameHarness.hold('8', 3000);
        assertEquals(19, GameState.player.tileY);
        GameState.saveSlot(1);
        GameState.saveSlot(2);
        // The restart runs afterRestart in a new start, so the two slots saved just above are the
        // state it inspects.
        GameHarness.restart(LoadGameTest.class, "afterRestart");
    }

    /**
     * Reads a slot item's private "lines" array by reflection. For an empty slot, entry 0 is 无存档;
     * for a filled slot, entry 1 is the level line and entry 2 is the map name.
     */
    static String[] row(TitleScreen title, int slot) throws Exception {
        return (String[]) GameHarness.field(title.saveSlots[slot], "lines");
    }

    /**
     * Joins the text of each line object in the panel's text view into one string, so a message
     * spread over several lines compares as a whole.
     */
    static String message(Panel box) throws Exception {
        Vector<?> lines = (Vector<?>) GameHarness.field(GameHarness.field(box, "textView"), "lines");
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(GameHarness.field(line, "text"));
        }
        return text.toString();
    }

    public static void afterRestart() throws Exception {
        GameHarness.start();
        TitleScreen title = GameHarness.selectTitleEntry(1);
        GameHarness.press('5');
        assertTrue(GameHarness.scene() == title.slotDialog);
        assertEquals("无存档", row(title, 0)[0]);
        assertTrue(row(title, 1)[1].startsWith("等级："));
        assertEquals("暗黑之城", row(title, 1)[2]);

        // The cursor starts on the empty slot 0, so confirming shows the empty-record message, and
        // a second confirm returns to the slot dialog.
        GameHarness.press('5');
        assertEquals("记录为空,请重新选择!", message(GameHarness.scene()));
        GameHarness.press('5');
        assertTrue(GameHarness.scene() == title.slotDialog);

        // Two downs move from slot 0 to slot 2, and key 0 opens the delete dialog; confirming
        // clears both the shown row and the stored name.
        GameHarness.press('8');
        GameHarness.press('8');
        GameHarness.press('0');
        assertTrue(GameHarness.scene() == title.deleteDialog);
        GameHarness.press('5');
        assertEquals("无存档", row(title, 2)[0]);
        assertEquals(null, GameState.loadAllSlotNames()[2]);

        // Up moves from slot 2 to slot 1, and loading it must restore map 1 and row 19, the
        // position saved before the restart.
        GameHarness.press('2');
        GameHarness.press('5');
        GameHarness.waitForMap();
        assertEquals(1, GameState.mapId);
        assertEquals(19, GameState.player.tileY);
    }
}
