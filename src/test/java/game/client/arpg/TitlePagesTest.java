/*
 * Checks that title entries 4 and 5 each open their scrolling text page on key '5' and return to
 * the title on key -7, and that entry 5's page has more lines than entry 4's.
 */
package game.client.arpg;

import static org.junit.Assert.assertTrue;

import app.client.gui.ScrollingText;

import org.junit.Test;

public class TitlePagesTest {

    @Test
    public void aboutAndHelpOpenTheirTextPagesAndBackClosesThem() throws Exception {
        GameHarness.start();
        // Sized 6 so that entries 4 and 5 can index it directly.
        int[] lines = new int[6];
        for (int entry = 4; entry <= 5; entry++) {
            TitleScreen title = GameHarness.selectTitleEntry(entry);
            GameHarness.press('5');
            assertTrue(GameHarness.scene() == title.aboutPanel);
            lines[entry] = ((ScrollingText) title.aboutPanel.getSelected()).lineCount;
            GameHarness.press(-7);
            assertTrue(GameHarness.scene() == title);
        }
        assertTrue(lines[4] >= 4);
        assertTrue(lines[5] > lines[4]);
    }
}
