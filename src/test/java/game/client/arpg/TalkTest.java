/*
 * Checks talking and choice menus. The first test places the hero facing the chief and talks to
 * him, then picks the second answer, which writes 2 into slotData[2]. A later refusal resets that
 * slot to 0 and ends the talk with QuestScript in mode 2. The second test lays out a choice menu
 * whose question wraps to more than one line, and checks that its rows fit on screen and that a
 * tap selects the row under it.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.client.gui.ScrollMenu;
import app.client.gui.SpeechBubble;

import org.junit.Test;

public class TalkTest {

    @Test
    public void talkingToTheChiefShowsHisSpeechAndTheChosenAnswerLandsInItsState() throws Exception {
        GameHarness.enterGame();
        // Placed at (16, 9) facing direction 0, the hero stands where 5 starts the chief's talk.
        GameHarness.placeHero(16, 9, 0);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        // The bubble's title is private, so it is read through reflection.
        java.lang.reflect.Field title = SpeechBubble.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals("村长", title.get(GameHarness.scene()));
        SpeechBubble bubble = (SpeechBubble) GameHarness.scene();
        // Switching the face to 0, then to -1 for a faceless line, then back to 0 must leave a
        // face to draw.
        bubble.setFace((byte) 0);
        bubble.setFace((byte) -1); // a line without a face
        bubble.setFace((byte) 0);
        assertNotNull(bubble.face);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() instanceof ScrollMenu, 5000);
        // Down then confirm picks the second answer, whose value is 2.
        GameHarness.press('8');
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameState.slotData[2] == 2, 5000);
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        GameHarness.press('5');
        // the refusal resets the answer and ends the talk
        GameHarness.waitFor(() -> QuestScript.mode == 2 && GameState.slotData[2] == 0, 5000);
    }

    /** A choice menu whose question wraps (its line break holds on any font): rows fit under the question, and a tap picks the row under it. */
    @Test
    public void aChoiceMenuCountsEveryLineOfItsQuestion() throws Exception {
        GameHarness.start();
        // The menu is 240 by 320, the full screen height that the fit check below uses.
        ScrollMenu menu = new ScrollMenu(0, 0, 240, 320, (byte) 0);
        menu.setText("村长问你：\n你愿意帮我们把村子外面的怪物都赶走，再把丢失的东西找回来吗？");
        String[] answers = new String[30];
        java.util.Arrays.fill(answers, "好");
        menu.addTexts(answers);
        menu.layout(false);
        menu.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // The header is the number of wrapped question lines times fontHeight + 2, so more than
        // one line's height shows the wrap was counted.
        int header = ((String[]) GameHarness.field(menu, "lines")).length * (dp.client.ImageLoader.fontHeight + 2);
        int row = ((app.client.gui.MenuItem) ((java.util.Vector<?>) GameHarness.field(menu, "items")).elementAt(0)).getHeight();
        assertTrue(header > dp.client.ImageLoader.fontHeight + 2);
        // The 3-pixel top margin, the header and the visible rows together must fit within 320.
        assertTrue(3 + header + (Integer) GameHarness.field(menu, "visibleCount") * row <= 320);
        // The tap's y is the middle of the second row (3 + header + 1.5 rows), so selection 1 is
        // expected.
        menu.handlePointer(20, 3 + header + row + row / 2);
        assertEquals(1, menu.getSelection());
    }
}
