/*
 * A single test spans two runs of the MIDlet. The first run gets the chief's yes, saves slot 0 and
 * then lets his countdown run out. restart then loads the game again in a fresh class loader that
 * shares only the record stores, so afterRestart sees only what the save kept. It then checks that
 * the people and the follower still stand after a trip to map 2 and back.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.client.gui.MessageBox;
import app.client.gui.ScrollMenu;
import app.client.gui.SpeechBubble;
import dp.client.arpg.role.AiRole;
import dp.client.arpg.role.Role;

import org.junit.Test;

/** Map 1's chief and girl: the chief's yes, the girl as a follower, and both after a load and a return. */
public class FollowerTest {

    static void talkToTheChief() throws Exception {
        // Half cell (16,9), facing up, stands before the chief; the second fire closes his bubble.
        GameHarness.placeHero(16, 9, 0);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        GameHarness.press('5');
    }

    @Test
    public void theChiefsYesRewardsOnceAndASaveBringsBackThePeopleTheFollowerAndTheCounters() throws Exception {
        GameHarness.enterGame();
        talkToTheChief();
        GameHarness.waitFor(() -> GameHarness.scene() instanceof ScrollMenu, 5000);
        GameHarness.press('5'); // 愿意
        GameHarness.waitFor(() -> GameHarness.scene() instanceof SpeechBubble, 5000);
        GameHarness.press('5');
        // slotData[7] becoming 2 together with role 7 turning into an AiRole marks the girl as a
        // follower.
        GameHarness.waitFor(() -> GameState.slotData[7] == 2 && FightTest.role(7) instanceof AiRole, 5000);
        assertNull(FightTest.role(6));
        assertFalse(EventActions.removeFromRoleStack((byte) 5)); // the chief is not in the chain
        assertEquals(1, GameState.spawnCount);
        int diamonds = GameState.playerStats[1];
        // A second talk must leave the diamonds unchanged, so the reward is given once.
        talkToTheChief(); // only his line
        GameHarness.waitFor(() -> QuestScript.mode == 2 && GameHarness.scene() == GameScreen.instance, 5000);
        assertEquals(diamonds, GameState.playerStats[1]);

        // The distinct values written before saveSlot(0) are the ones afterRestart expects back.
        GameScreen.maxComboCount = 8;
        GameScreen.hitCount = 3;
        GameState.slotFlags[5] = 0;
        GameState.saveSlot(0);

        // This runs after the save, so its result, slotData[5] becoming 1, must not survive the
        // load, where role 5 is still expected.
        EventActions.startCountdown((byte) 0, (byte) 1); // the chief's countdown, cut short
        GameHarness.waitFor(() -> GameHarness.scene() instanceof MessageBox
                && "时间到了！村长回家了。".equals(GameHarness.dialogText()), 10000);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameState.slotData[5] == 1, 5000);

        GameHarness.restart(FollowerTest.class, "afterRestart");
    }

    /**
     * Public, static and without parameters, because restart calls it by name through getMethod.
     */
    public static void afterRestart() throws Exception {
        GameHarness.start();
        // Title entry 1 followed by '5' twice loads the first slot.
        GameHarness.selectTitleEntry(1);
        GameHarness.press('5');
        GameHarness.press('5'); // the first slot
        GameHarness.waitForMap();
        peopleAndFollowerStand();
        assertEquals(8, GameScreen.maxComboCount);
        assertEquals(3, GameScreen.hitCount);
        assertEquals(0, GameState.slotFlags[5]);

        // Facing up at (36,2) leads to map 2, arriving at (2,18); (2,20) leads back to map 1 at
        // (34,4).
        GameHarness.placeHero(36, 2, 0); // to map 2 and back
        GameHarness.waitFor(() -> GameState.mapId == 2 && GameState.player.tileX == 2 && GameState.player.tileY == 18, 10000);
        GameHarness.nextFrame();
        GameHarness.waitFor(() -> QuestScript.mode == 2, 20000);
        GameHarness.hold('6', 1500); // the girl walks after the hero on this smaller map
        GameHarness.waitFor(() -> FightTest.role(7).tileX > 4, 5000);
        GameHarness.placeHero(2, 20, 0);
        GameHarness.waitFor(() -> GameState.mapId == 1 && GameState.player.tileX == 34 && GameState.player.tileY == 4, 10000);
        GameHarness.nextFrame();
        peopleAndFollowerStand();
    }

    /**
     * Shared by the check after the load and the one after the return from map 2.
     */
    static void peopleAndFollowerStand() throws Exception {
        GameHarness.waitFor(() -> QuestScript.mode == 2, 10000);
        assertTrue(FightTest.role(5) instanceof Role);
        assertTrue(FightTest.role(7) instanceof AiRole);
        assertNull(FightTest.role(6));
        assertEquals(1, GameState.spawnCount);
    }
}
