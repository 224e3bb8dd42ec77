/*
 * Checks a map exit and a camera jump on the tile map. The name-ascending order makes the
 * camera-jump test run before the exit test. The exit test places the hero on map 1's exit and
 * waits until map 2 is fully loaded. The camera test compares the centre pixel of each visible
 * cell in the back buffer with the same pixel of its tile on the sheet.
 */
package game.client.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJumpTest {

    @Test
    public void theExitTakesTheHeroToMap2AtItsCell() throws Exception {
        GameHarness.enterGame();
        GameHarness.placeHero(36, 2, 0);
        // A null loadThread means the map load has finished, so the asserts below read map 2's
        // settled state.
        GameHarness.waitFor(() -> GameState.mapId == 2 && GameState.player.tileX == 2
                && GameState.player.tileY == 18 && GameScreen.loadThread == null, 10000);
        assertEquals(3, GameState.player.direction);
        // mapCols is doubled here, so 24 means map 2 is 12 columns wide.
        assertEquals(24, TileMap.mapCols << 1);
        // The grid is indexed row first, so the hero at column 2, row 18 must sit in
        // tileGrid[18][2].
        assertTrue(GameState.tileGrid[18][2] == GameState.player);
    }

    /** Script op 23 at speed 0 jumps the camera off the tile grid; the back buffer is redrawn with each tile in its cell. */
    @Test
    public void aCameraJumpRedrawsEachTileInItsCell() throws Exception {
        GameHarness.enterGame();
        EventActions.moveCameraToCell((byte) 12, (byte) 12, (byte) 0);
        // A second jump, made from an already moved camera, lets the buffer's wrap offsets be
        // non-zero when it is redrawn.
        EventActions.moveCameraToCell((byte) 5, (byte) 7, (byte) 0);
        int[] drawn = new int[1];
        int[] tile = new int[1];
        int w = TileMap.tileWidth, h = TileMap.tileHeight;
        // The loops stop at the map's edge as well as the view's, so cells past the last row or
        // column are not sampled.
        for (int r = TileMap.viewRow; r < TileMap.viewRow + TileMap.viewHeightTiles && r < TileMap.mapRows; r++) {
            for (int c = TileMap.viewCol; c < TileMap.viewCol + TileMap.viewWidthTiles && c < TileMap.mapCols; c++) {
                // The low seven bits of the tile id pick an entry in tileSources; that entry packs
                // the sheet index in bits 24-31, the x in bits 16-23 and the y in bits 8-15.
                int source = TileMap.tileSources[TileMap.tileIds[r][c] & 0x7F];
                TileMap.sheetImages[source >> 24 & 0xFF].getRGB(tile, 0, 1, (source >> 16 & 0xFF) + w / 2, (source >> 8 & 0xFF) + h / 2, 1, 1);
                // The back buffer wraps. For example, with bufferOffX 200, the cell three columns
                // in and w 16, the sample x is (200 + 48 + 8) % bufferWidth.
                TileMap.backBuffer.getRGB(drawn, 0, 1, (TileMap.bufferOffX + (c - TileMap.viewCol) * w + w / 2) % TileMap.bufferWidth,
                        (TileMap.bufferOffY + (r - TileMap.viewRow) * h + h / 2) % TileMap.bufferHeight, 1, 1);
                assertEquals("tile " + r + "," + c, tile[0], drawn[0]);
            }
        }
    }
}
