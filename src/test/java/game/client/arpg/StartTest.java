/*
 * Checks start-up and pausing. The first test waits for the title screen with its intro, checks
 * that frames keep being drawn, dismisses the intro with 5 and moves the selection with 6. The
 * second pauses the MIDlet through the emulator and expects the pause screen to stay up after
 * resuming, until a key is pressed.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.ImageLoader;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheTitleScreenAndAKeyMovesTheMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForTitle();
        assertTrue(TitleScreen.introShowing);
        // A later frame start time shows the intro is being redrawn rather than frozen.
        long frame = ImageLoader.panelStack.frameStartTime;
        GameHarness.waitFor(() -> ImageLoader.panelStack.frameStartTime > frame, 2000);

        GameHarness.press('5');
        GameHarness.waitFor(() -> !TitleScreen.introShowing, 2000);
        TitleScreen title = (TitleScreen) GameHarness.scene();
        int before = title.selectedIndex;
        GameHarness.press('6');
        GameHarness.waitFor(() -> title.selectedIndex != before, 2000);
        // The title menu has seven entries, so right moves on by one with wrap; for example, 6
        // goes to 0.
        assertEquals((before + 1) % 7, title.selectedIndex);
        assertTrue(GameHarness.scene() == title);
    }

    @Test
    public void hidingTheMidletShowsThePauseScreenUntilAKey() throws Exception {
        GameHarness.start();
        GameHarness.waitForTitle();
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(ImageLoader.panelStack.midlet);
        access.pauseApp();
        assertTrue(ImageLoader.pauseMenuShown);
        // Resuming alone does not close the pause screen; the sleep gives a resumed frame time to
        // run before the check.
        access.startApp();
        Thread.sleep(200);
        assertTrue(ImageLoader.pauseMenuShown);
        // A key press is what dismisses the pause screen and returns to the title.
        GameHarness.press('5');
        GameHarness.waitFor(() -> !ImageLoader.pauseMenuShown, 2000);
        assertTrue(GameHarness.scene() instanceof TitleScreen);
    }
}
