package game.client.arpg;

import static org.junit.Assert.assertEquals;

import dp.client.MidiPlayer;

import org.junit.Test;

public class TitleMusicTest {

    @Test
    public void theTitleScreenAsksForMusicAndOkPlaysTheTitleMusicAtTheSavedVolume() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(() -> TitleScreen.instance != null && GameHarness.scene() != null && GameHarness.scene() == TitleScreen.instance.quitDialog, 20000);
        assertEquals(0, GameHarness.scene().getAnchorX());
        assertEquals(1, GameHarness.scene().getAnchorY());
        GameHarness.answerMusicQuestion(-6);
        GameHarness.waitFor(() -> GameHarness.field(MidiPlayer.class, "volCtrl") != null, 5000);
        assertEquals("/title", GameHarness.field(MidiPlayer.class, "curplay"));
        assertEquals(80, GameState.getSaveState());
        assertEquals((byte) 80, GameHarness.field(MidiPlayer.class, "volume"));
        assertEquals(TitleScreen.instance, GameHarness.scene());
    }
}
