package game.client.arpg;

import static org.junit.Assert.assertEquals;

import app.client.gui.ScrollMenu;
import app.client.gui.SpeechBubble;

import org.junit.Test;

public class TalkTest {

    @Test
    public void talkingToTheChiefShowsHisSpeechAndTheChosenAnswerLandsInItsState() throws Exception {
        GameHarness.enterGame();
        GameHarness.placeHero(16, 9, 0);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        java.lang.reflect.Field title = SpeechBubble.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals("村长", title.get(GameHarness.scene()));
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() instanceof ScrollMenu, 5000);
        GameHarness.press('8');
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameState.slotData[2] == 2, 5000);
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        GameHarness.press('5');
        // the refusal resets the answer and ends the talk
        GameHarness.waitFor(() -> QuestScript.mode == 2 && GameState.slotData[2] == 0, 5000);
    }
}
