/*
 * Starts a new game and checks that the map and hero cell match the "mainrole" fields 1 to 3 of
 * /game.dat. After the intro, holding down moves the hero south, with the camera following, until
 * the hero stops at tile row 19 and stays there.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.client.util.DataFile;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameShowsTheFirstMapAndTheHeroWalksUntilAWall() throws Exception {
        GameHarness.start();
        GameHarness.startNewGame();
        // getValue returns a field as a string, so each one is parsed to the type of the game
        // field it is compared with.
        DataFile game = new DataFile("/game.dat");
        assertEquals(Integer.parseInt(game.getValue("mainrole", 1)), GameState.mapId);
        assertEquals(Byte.parseByte(game.getValue("mainrole", 2)), GameState.player.tileX);
        assertEquals(Byte.parseByte(game.getValue("mainrole", 3)), GameState.player.tileY);

        GameHarness.finishIntro();
        int startY = GameState.player.tileY;
        int cameraY = GameState.cameraY;
        // Holding down for 400 ms is already enough to leave the starting row.
        GameHarness.hold('8', 400);
        assertTrue(GameState.player.tileY > startY);

        // Down from the start column the wall row of map 1 begins at tile row 10 (half cell 20).
        GameHarness.hold('8', 3000);
        assertEquals(19, GameState.player.tileY);
        assertTrue(GameState.cameraY > cameraY);
        // The hero's own cell in the grid holds an occupant once it has stopped at row 19.
        assertTrue(GameState.tileGrid[19][GameState.player.tileX] != null);
        // Holding down longer does not pass the wall.
        GameHarness.hold('8', 500);
        assertEquals(19, GameState.player.tileY);
    }
}
