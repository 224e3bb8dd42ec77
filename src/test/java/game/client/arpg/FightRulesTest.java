package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the fights rest on, on map 1 after a new game. */
public class FightRulesTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.enterGame();
    }

    /** Damage = attacker's attack + skill bonus +-1..16 - target's defence (at least 1); criticals 1.5x. */
    @Test
    public void damageAndCriticalHits() throws Exception {
        Actor boss = GameState.getRoleById((byte) 13); // type 7: skills 45-49 hit it 8x, others half
        Actor archer = GameState.getRoleById((byte) 11); // attack 25
        int normal = 0;
        int critical = 0;
        for (int i = 0; i < 40; i++) {
            boss.hp = boss.getMaxHp();
            boss.attack(archer, 2, SkillData.findSkill((byte) 45), false, false, false);
            int damage = boss.getMaxHp() - boss.hp; // 25 + (15 << 3) +-16
            if (damage >= 129 && damage <= 161) {
                normal++;
            } else if (damage >= 193 && damage <= 241) {
                critical++;
            }
            boss.hp = boss.getMaxHp();
            boss.attack(archer, 2, SkillData.findSkill((byte) 40), false, false, false);
            assertTrue(boss.getMaxHp() - boss.hp <= 69); // 25 + (10 >> 1) +-16, 1.5x
        }
        assertEquals(40, normal + critical);
        assertTrue(normal > 0 && critical > 0);
    }

    /** Combo, hits taken, diamonds and minutes score 5-25 each; S at 100, A from 75, B 50, C 25. */
    @Test
    public void stageRating() throws Exception {
        assertEquals("S", rate(201, 0, 201, 6));
        assertEquals(0, GameState.slotFlags[12]); // the first S is an achievement
        GameHarness.waitFor(() -> GameHarness.scene() != GameScreen.instance, 3000);
        GameHarness.press('5');
        assertEquals("A", rate(200, 0, 201, 6));
        assertEquals("B", rate(0, 0, 0, 6));
        assertEquals("C", rate(0, 51, 0, 6));
        assertEquals("D", rate(0, 51, 0, 0));
    }

    static String rate(int maxCombo, int hits, int diamonds, int minutes) throws Exception {
        GameScreen.maxComboCount = maxCombo;
        GameScreen.hitCount = hits;
        GameState.lastCoins = GameState.playerStats[1];
        GameState.playerStats[1] += diamonds;
        GameState.elapsedMinutes = minutes;
        EventActions.showStageClear();
        GameHarness.waitFor(() -> GameHarness.scene() == GameState.resultDialog, 5000);
        String rating = GameState.ratingText.substring(GameState.ratingText.length() - 1);
        GameHarness.press('5');
        GameHarness.waitFor(() -> GameHarness.scene() == GameScreen.instance, 3000);
        return rating;
    }

    /** A wandering monster walks in each of the four directions. */
    @Test
    public void wanderingPicksEachOfTheFourDirections() throws Exception {
        Actor wolf = GameState.getRoleById((byte) 10);
        dp.client.ImageLoader.panelStack.hideNotify(); // the loop stops running the roles
        GameHarness.nextFrame();
        app.client.util.ObjectQueue commands = wolf.commands;
        wolf.commands = new app.client.util.ObjectQueue();
        wolf.prevTileX = wolf.tileX;
        wolf.prevTileY = wolf.tileY;
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 200; i++) {
            GameState.wander(wolf);
            for (Object command; (command = wolf.commands.dequeue()) != null;) {
                if (((Byte) command).byteValue() == 1) { // a move: step, direction, follow, blocking
                    wolf.commands.dequeue();
                    int direction = ((Byte) wolf.commands.dequeue()).byteValue();
                    assertTrue(direction < 4);
                    seen[direction] = true;
                    wolf.commands.dequeue();
                    wolf.commands.dequeue();
                }
            }
        }
        wolf.commands = commands;
        dp.client.ImageLoader.panelStack.showNotify();
        GameHarness.press('5'); // leaves the pause screen
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    /** A monster with respawns left comes back respawnDelay (10 s) after it left the map. */
    @Test
    public void respawnTiming() throws Exception {
        Actor wolf = GameState.getRoleById((byte) 10);
        while (wolf.hp > 0) {
            wolf.attack(GameState.player, 2, SkillData.findSkill((byte) 45), false, false, false);
        }
        GameHarness.waitFor(() -> GameState.getRoleById((byte) 10) == null, 5000);
        long gone = System.currentTimeMillis();
        GameHarness.waitFor(() -> GameState.getRoleById((byte) 10) != null, 60000);
        assertTrue(System.currentTimeMillis() - gone >= 9900);
        assertEquals(wolf.getMaxHp(), wolf.hp);
    }
}
