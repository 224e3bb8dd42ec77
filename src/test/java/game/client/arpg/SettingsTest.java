/*
 * Checks the volume row of the title screen's settings. The arrow presses change the saved volume
 * in steps of 10, closing the menu returns to the title screen, and afterRestart confirms on a
 * fresh start that the new value was kept.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theVolumeRowChangesBy10AndClosingSavesItForTheNextStart() throws Exception {
        GameHarness.start();
        TitleScreen title = GameHarness.selectTitleEntry(3);
        GameHarness.press('5');
        assertTrue(GameHarness.scene() == title.settingsMenu);
        // Three lefts and one right make a net two steps down, ending 20 below the starting volume
        // at 60.
        GameHarness.press('4');
        GameHarness.press('4');
        GameHarness.press('6');
        GameHarness.press('4');
        assertEquals(60, GameState.getSaveState());
        GameHarness.press(-7);
        assertTrue(GameHarness.scene() == title);
        // afterRestart runs in a new start, so 60 there can only come from the stored setting.
        GameHarness.restart(SettingsTest.class, "afterRestart");
    }

    public static void afterRestart() throws Exception {
        GameHarness.start();
        TitleScreen title = GameHarness.waitForTitle();
        assertEquals(60, GameState.getSaveState());
        // The settings item must show the same restored volume, as a byte.
        assertEquals((byte) 60, GameHarness.field(title.volumeItem, "volume"));
    }
}
