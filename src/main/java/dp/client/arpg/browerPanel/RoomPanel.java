/*
 * Draws a grid of 24-pixel tiles taken from TileMap.tileStates, overlays markers on two TileMap
 * positions and on a saved cell, and draws a three-row legend below the grid that pairs each
 * marker image with a label. The constructor fixes the grid size and the marked cell and loads
 * both image strips. onShow must run before paint because it computes the grid origin from the
 * panel bounds. Each paint call advances a 32-step frame counter that makes the saved cell's
 * marker bob up and down. Key and pointer input are ignored.
 */
package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;
import game.client.arpg.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * RoomPanel draws the room map with its markers and a legend of the room types.
 */
public final class RoomPanel extends Panel {
    Image[] tileImages;
    Image[] buttonImages;
    int cols;
    int rows;
    int pixelWidth;
    int pixelHeight;
    int originX;
    int originY;
    int selectedCell;
    int frame;
    String playerRoomLabel = "玩家房间";
    String eliteRoomLabel = "精英房间";
    String bossRoomLabel = "Boss房间";
    int labelWidth;
    int buttonWidth;

    /**
     * Reads the map size and the marked cell and loads the images.
     */
    public RoomPanel() {
        this.cols = TileMap.shapeW;
        this.rows = TileMap.shapeH;
        // The grid is drawn with rows cells across and cols cells down, so the pixel width uses
        // rows and the pixel height uses cols; the loops in paint follow the same pairing.
        this.pixelWidth = 24 * this.rows;
        this.pixelHeight = 24 * this.cols;
        // This slot is read only once, so a later change to it is seen only by a newly created
        // panel.
        this.selectedCell = GameState.slotData[100];
        this.tileImages = ImageLoader.loadImages("/ui_15", 24, 24);
        this.buttonImages = ImageLoader.loadImages("/ui_16", 25, 20);
        // Only the player label is measured, and paint uses this width to center the whole legend.
        this.labelWidth = ImageLoader.stringWidth(this.playerRoomLabel);
        this.buttonWidth = this.buttonImages[0].getWidth();
    }

    /**
     * Centers the map inside the panel bounds.
     */
    @Override
    public void onShow() {
        // Centers the grid horizontally in the panel width and vertically in a 120-pixel band at
        // the top; the legend goes below that band, at top + 120.
        this.originX = this.left + ((this.width - this.pixelWidth) >> 1);
        this.originY = this.top + ((120 - this.pixelHeight) >> 1);
    }

    /**
     * Handles a key press for the room panel.
     */
    @Override
    public void handleKey(int keyCode) {
    }

    /**
     * Draws the map tiles, the bouncing marker on the selected cell and the legend.
     */
    @Override
    public void paint(Graphics g) {
        int rowOffset = 0;
        int tileY = this.originY;
        int tileIndex = 0;
        // After the increment, a value of 32 wraps to 0, so frame cycles through 0 to 31.
        this.frame++;
        if (this.frame == 32) {
            this.frame = 0;
        }
        for (int row = 0; row < this.cols; ++row) {
            int tileX = this.originX;
            for (int col = 0; col < this.rows; ++col) {
                int modifier = TileMap.tileStates[tileIndex];
                // Values 0 and 50 leave the cell empty. Values above 50 drop by 50 and index 15
                // further into the strip, so 53 draws tileImages[18], while 3 draws tileImages[3].
                if (modifier != 0 && modifier != 50) {
                    if (modifier > 50) {
                        modifier -= 50;
                        g.drawImage(this.tileImages[modifier + 15], tileX, tileY, 20);
                    } else {
                        g.drawImage(this.tileImages[modifier], tileX, tileY, 20);
                    }
                }
                // stateB, stateA and the saved cell use button images 2, 1 and 0, the same images
                // the legend pairs with the boss, elite and player labels.
                if (tileIndex == TileMap.stateB) {
                    g.drawImage(this.buttonImages[2], tileX, tileY, 20);
                }
                if (tileIndex == TileMap.stateA) {
                    g.drawImage(this.buttonImages[1], tileX, tileY, 20);
                }
                if (tileIndex == this.selectedCell) {
                    // Shift binds looser than subtraction, so the second branch is (32 - frame) >>
                    // 2. The lift rises from 0 to 4 over frames 0 to 16 and falls back; frames 8
                    // and 24 both give 2, which puts the marker 6 pixels above the cell top.
                    rowOffset = this.frame <= 16 ? this.frame >> 2 : 32 - this.frame >> 2;
                    g.drawImage(this.buttonImages[0], tileX, tileY - 4 - rowOffset, 20);
                }
                // tileIndex walks tileStates row by row, so the cell at (row, col) is index row *
                // rows + col.
                ++tileIndex;
                tileX += 24;
            }
            tileY += 24;
        }
        int menuX = this.left + ((this.width - this.labelWidth - this.buttonWidth) >> 1);
        int menuY = this.top + 120;
        // This color applies to the three label strings drawn next.
        g.setColor(16290820);
        // Each label is drawn 27 pixels right of its icon, and each legend row moves down by the
        // font height.
        g.drawImage(this.buttonImages[0], menuX, menuY, 20);
        g.drawString(this.playerRoomLabel, menuX + 25 + 2, menuY, 20);
        menuY += ImageLoader.fontHeight;
        g.drawImage(this.buttonImages[1], menuX, menuY, 20);
        g.drawString(this.eliteRoomLabel, menuX + 25 + 2, menuY, 20);
        menuY += ImageLoader.fontHeight;
        g.drawImage(this.buttonImages[2], menuX, menuY, 20);
        g.drawString(this.bossRoomLabel, menuX + 25 + 2, menuY, 20);
    }

    /**
     * Releases loaded resources for the room panel.
     */
    @Override
    public void release() {
        this.playerRoomLabel = null;
        this.eliteRoomLabel = null;
        this.bossRoomLabel = null;
        if (this.tileImages != null) {
            int count = this.tileImages.length;
            for (int i = 0; i < count; ++i) {
                this.tileImages[i] = null;
            }
            this.tileImages = null;
        }
        if (this.buttonImages != null) {
            int count = this.buttonImages.length;
            for (int i = 0; i < count; ++i) {
                this.buttonImages[i] = null;
            }
            this.buttonImages = null;
        }
    }

    /**
     * Ignores pointer input; always returns false.
     */
    @Override
    public boolean handlePointer(int ptrX, int ptrY) {
        return false;
    }
}
