/*
 * Title entry 6 has a confirm step: fire moves to stage 1, the right soft key (-7) cancels back to
 * stage 0, and the left soft key (-6) then reaches stage 2 with the MIDlet still running, after
 * which -7 ends it.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.ImageLoader;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstThenShowsTheLinksPageAndEndsTheMidlet() throws Exception {
        GameHarness.start();
        TitleScreen title = GameHarness.selectTitleEntry(6);
        // The MIDlet is captured first so that its context can still be looked up after it ends.
        MIDlet midlet = ImageLoader.panelStack.midlet;
        GameHarness.press('5');
        assertEquals(1, title.stage);
        GameHarness.press(-7);
        assertEquals(0, title.stage);
        assertTrue(GameHarness.scene() == title);

        GameHarness.press('5');
        GameHarness.press(-6);
        assertEquals(2, title.stage);
        assertTrue(MIDletBridge.getMIDletContext(midlet) != null);
        GameHarness.press(-7);
        // The end of the MIDlet is polled for up to 5 s rather than asserted right after the key.
        GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
    }
}
