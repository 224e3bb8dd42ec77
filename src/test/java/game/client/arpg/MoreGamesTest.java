/*
 * Checks the links page reached from title entry 2. Confirming enters stage 2 and backing out
 * returns to stage 0 without any request. Confirming again and pressing -6 makes a platform
 * request, which the emulator reports as a message, and the MIDlet is destroyed.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.ImageLoader;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @Test
    public void theLinksPageRequestsItsAddressOnConfirmAndTheMidletEnds() throws Exception {
        // MicroEmulator's headless host reports a platformRequest as an info message.
        Vector<String> messages = new Vector<>();
        // Collects the text of every emulator message, so the count shows exactly how many
        // requests were made.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameHarness.start();
        TitleScreen title = GameHarness.selectTitleEntry(2);
        // The MIDlet is kept before it exits, so that the wait below can look up its context
        // afterwards.
        MIDlet midlet = ImageLoader.panelStack.midlet;
        GameHarness.press('5');
        assertEquals(2, title.stage);
        GameHarness.press(-7);
        assertEquals(0, title.stage);
        // Backing out of stage 2 must not have triggered a request.
        assertTrue(messages.isEmpty());

        GameHarness.press('5');
        GameHarness.press(-6);
        // A null context means the emulator has destroyed the MIDlet.
        GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        GameHarness.waitFor(() -> messages.size() == 1, 5000);
        assertTrue(messages.get(0).endsWith(" http://games.example/gamecms/go/jpgd"));
    }
}
