/*
 * Checks the music question on the title screen. The test waits for the dialog, pauses and resumes
 * the MIDlet, then taps to leave the pause screen and expects the title to be drawn again around
 * the question. Answering with -6 starts the title music at the saved volume of 80 and leaves the
 * title screen current.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.ImageLoader;
import dp.client.MidiPlayer;

import org.junit.Test;

public class TitleMusicTest {

    @Test
    public void theTitleScreenAsksForMusicAndOkPlaysTheTitleMusicAtTheSavedVolume() throws Exception {
        GameHarness.start();
        // The wait is long because the title and its dialog appear only after loading.
        GameHarness.waitFor(() -> TitleScreen.instance != null && GameHarness.scene() != null && GameHarness.scene() == TitleScreen.instance.musicDialog, 20000);
        // The dialog is anchored at (0, 1).
        assertEquals(0, GameHarness.scene().getAnchorX());
        assertEquals(1, GameHarness.scene().getAnchorY());
        // a tap leaves the pause screen, and the title around the question is drawn again
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(ImageLoader.panelStack.midlet);
        access.pauseApp();
        access.startApp();
        Thread.sleep(200);
        // This tap dismisses the pause screen; two frames then redraw the title behind the
        // question.
        GameHarness.tap(120, 5);
        GameHarness.nextFrame();
        GameHarness.nextFrame();
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) GameHarness.field(ImageLoader.panelStack, "buffer")).getRGB(pixel, 0, 1, 120, 5, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0);
        GameHarness.answerMusicQuestion(-6);
        // volCtrl becomes non-null once the player is set up, after which the current track and
        // volume can be read.
        GameHarness.waitFor(() -> GameHarness.field(MidiPlayer.class, "volCtrl") != null, 5000);
        assertEquals("/title", GameHarness.field(MidiPlayer.class, "curplay"));
        assertEquals(80, GameState.getSaveState());
        assertEquals((byte) 80, GameHarness.field(MidiPlayer.class, "volume"));
        assertEquals(TitleScreen.instance, GameHarness.scene());
    }
}
