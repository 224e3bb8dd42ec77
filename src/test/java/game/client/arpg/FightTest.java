/*
 * The tests share a single game and run in name order: each one leaves the hero, the roles and the
 * scene where the next one expects them, so renaming a test or running one alone breaks the chain.
 * X.attack(Y, ...) makes Y's hit land on X, as the damage checks in FightRulesTest show; the tests
 * use it to kill or wound roles directly.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dp.client.arpg.role.AiRole;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight on map 1 after a new game, one job per test, in order: the hero starts at (10,12)
 * with the barrel (role 20, 60 HP, drops HP-ups) three half cells to his right, the summon
 * charges two rows below, the boss (role 13) far away.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * enterGame starts a new game only when no map is shown, so a game left running by another
     * class is reused.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.enterGame();
    }

    /**
     * Set in e_ and used in z_ as the hero's attacker.
     */
    static Actor boss;

    static Actor role(int id) {
        return GameState.getRoleById((byte) id);
    }

    static void waitUntilIdle() throws Exception {
        // Polls for up to 5 s until the player's state returns to 0, which the tests treat as
        // idle.
        GameHarness.waitFor(() -> GameState.player.state == 0, 5000);
    }

    @Test
    public void a_skillSpendsMpAndCoolsDown() throws Exception {
        GameHarness.press('4'); // face left, away from the barrel
        SkillData skill = SkillData.findSkill(GameState.player.actionSlots[0]);
        int mp = GameState.player.energy;
        // Key '1' fires slot 0; its skill's power is taken from the hero's energy.
        GameHarness.press('1');
        assertEquals(mp - skill.power, GameState.player.energy);
        assertEquals(GameScreen.slotCooling, GameScreen.instance.slotStates[0]);
        waitUntilIdle();
        // A press while the slot is cooling must spend nothing, so energy stays where the first
        // press left it.
        GameHarness.press('1');
        assertEquals(mp - skill.power, GameState.player.energy);
        // The cooldown is awaited for skill.duration milliseconds at most.
        GameHarness.waitFor(() -> GameScreen.instance.slotStates[0] == GameScreen.slotReady, skill.duration);
    }

    @Test
    public void b_hitLowersTheMonstersHpAndCountsTheCombo() throws Exception {
        Actor barrel = role(20);
        int mp = GameState.player.energy;
        waitUntilIdle();
        // Facing 3 is right, toward the barrel three half cells ahead at column 13.
        GameHarness.placeHero(10, GameState.player.tileY, 3); // before the barrel, facing it: a held key walks a varying distance
        GameHarness.press('5');
        GameHarness.waitFor(() -> barrel.hp < barrel.getMaxHp(), 2000);
        assertTrue(GameScreen.comboCount >= 1);
        assertTrue(GameState.player.energy > mp); // melee hits give MP back
        assertEquals(barrel, GameState.hoverRole); // its HP bar at the bottom
    }

    @Test
    public void c_killDropsItsItemAndThePickupRaisesTheStat() throws Exception {
        Actor barrel = role(20);
        // At most 80 rounds of stepping right and striking, so a miss fails the assertion below
        // instead of hanging.
        for (int i = 0; i < 80 && barrel.hp > 0; i++) {
            if (GameState.player.tileX < 11 || GameState.player.facing != 0) {
                GameHarness.press('6');
            }
            GameHarness.press('5');
        }
        assertEquals(0, barrel.hp);
        // The dead barrel leaves the role list before its drop is counted.
        GameHarness.waitFor(() -> role(20) == null, 5000);
        int maxHp = GameState.player.getMaxHp();
        // playerStats[2] reaching 1 marks the HP-up pickup; max HP then rises by the item's
        // getSpriteX value, for example 100 + 20 = 120 when that value is 20.
        GameHarness.waitFor(() -> GameState.playerStats[2] == 1, 5000);
        assertEquals(maxHp + Item.getItem((byte) 2).getSpriteX(), GameState.player.getMaxHp());
        String message = "\u89d2\u8272HP\u4e0a\u9650\u63d0\u5347" + Item.getItem((byte) 2).getSpriteX() + "\u70b9";
        GameHarness.waitFor(() -> GameHarness.messages().contains(message), 1000);
    }

    @Test
    public void d_aSummonAppears() throws Exception {
        waitUntilIdle();
        while (GameState.player.tileY < 14) { // onto the row above the charges, then left along it
            GameHarness.press('8');
        }
        // The hero walks left to column 9 and then waits 200 ms a round, for up to 20 rounds,
        // until playerStats[7] counts a charge.
        for (int i = 0; i < 20 && GameState.playerStats[7] == 0; i++) {
            if (GameState.player.tileX > 9) {
                GameHarness.press('4');
            } else {
                Thread.sleep(200);
            }
        }
        assertEquals(1, GameState.playerStats[7]);
        // Slot 4 has to be ready before '#' switches the HUD and '1' spends the charge on the
        // summon.
        GameHarness.waitFor(() -> GameScreen.instance.slotStates[4] == GameScreen.slotReady, 2000);
        GameHarness.press('#'); // the HUD's summon view
        GameHarness.press('1');
        assertTrue(role(2) instanceof AiRole);
        assertEquals(1, GameState.spawnCount);
        assertEquals(0, GameState.playerStats[7]);
    }

    @Test
    public void da_theSummonsSwingHitsAMonsterFromWhereItAttacks() throws Exception {
        Actor summon = role(2);
        Actor wolf = role(10);
        int x = summon.tileX + 4; // AiRole attacks from 4 half cells
        // These are the same two calls placeHero uses to move a role.
        GameState.moveActor(wolf, x, summon.tileY);
        wolf.setPosition((byte) x, (byte) summon.tileY);
        // The 10 s leaves the summon's AI time to turn and swing.
        GameHarness.waitFor(() -> wolf.hp < wolf.getMaxHp(), 10000);
    }

    @Test
    public void e_theStageEndsWithItsResultBoxAndAnAchievement() throws Exception {
        boss = role(13);
        // Repeated skill-45 hits from the hero until the boss's HP is gone.
        while (boss.hp > 0) {
            boss.attack(GameState.player, 2, SkillData.findSkill((byte) 45), false, false, false);
        }
        GameHarness.waitFor(() -> GameHarness.scene() == GameState.resultDialog, 10000);
        assertTrue(GameHarness.dialogText().contains(GameState.ratingText));
        assertTrue(GameState.ratingText.startsWith("\u7efc\u5408\u8bc4\u4ef7: "));
        int diamonds = GameState.playerStats[1];
        GameHarness.press('5');
        // op 46 then plays ef8 and gives the achievement's diamonds
        GameHarness.waitFor(() -> GameState.playerStats[1] > diamonds, 5000);
        // A further scene then covers the map, and '5' dismisses it.
        GameHarness.waitFor(() -> GameHarness.scene() != GameScreen.instance, 2000);
        GameHarness.press('5');
    }

    @Test
    public void z_theHerosDeathShowsItsMessageAndLeadsBackToTheTitle() throws Exception {
        GameHarness.waitFor(() -> GameHarness.scene() == GameScreen.instance, 3000);
        // With 1 HP, any hit kills, since a hit always does at least 1 damage.
        GameState.player.hp = 1;
        GameState.player.attack(boss, 2, null, false, false, false);
        // The first '5' closes the result, and the second closes the death message and returns to
        // the title.
        GameHarness.waitFor(() -> GameState.resultDismissed, 20000);
        GameHarness.press('5');
        assertEquals("\u89d2\u8272\u5df2\u6b7b\u4ea1\uff0c\u8bf7\u8bfb\u53d6\u8fdb\u5ea6", GameHarness.dialogText());
        GameHarness.press('5');
        GameHarness.waitForTitle();
    }

    @Test
    public void zz_aNewGameAfterTheDeathStartsWithZeroCounters() throws Exception {
        // The counters are set nonzero so that the reset by the new game is visible.
        GameScreen.maxComboCount = 8;
        GameScreen.hitCount = 88;
        GameState.lastCoins = 5;
        GameHarness.startNewGame();
        assertEquals(0, GameScreen.maxComboCount);
        assertEquals(0, GameScreen.hitCount);
        assertEquals(0, GameState.lastCoins);
    }
}
