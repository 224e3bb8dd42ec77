package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapJumpTest {

    @Test
    public void theExitTakesTheHeroToMap2AtItsCell() throws Exception {
        GameHarness.enterGame();
        GameHarness.placeHero(36, 2, 0);
        GameHarness.waitFor(() -> GameState.mapId == 2 && GameState.player.tileX == 2
                && GameState.player.tileY == 18 && GameScreen.loadThread == null, 10000);
        assertEquals(3, GameState.player.direction);
        assertEquals(24, TileMap.mapCols << 1);
        assertTrue(GameState.tileGrid[18][2] == GameState.player);
    }
}
