/*
 * Loads a tile map from a resource stream into static arrays and draws it each frame with the
 * sprites, effects and projectiles standing on it. Tiles no taller than one cell are painted into
 * a wrap-around back buffer. setCamera scrolls that buffer a column or row at a time. render
 * copies the buffer to the screen, then draws taller tiles between the actors half-row by
 * half-row, so nearer rows cover farther ones. findPath searches a half-cell copy of the map,
 * optionally marking standing actors as walls. Callers need loadMap, then resize and a camera set
 * (centerOn or setCamera) before render; shake, flash and bar effects are stepped from render and
 * end by clearing a script variable.
 */
package game.client.arpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dp.client.arpg.role.CountdownEffect;
import dp.client.arpg.role.SkillEffect;
import app.client.util.MathUtil;

public final class TileMap {
    /**
     * Cell size in pixels, set to 24 by the static block; mapPixelWidth and mapPixelHeight are
     * whole multiples of these.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static int halfTile;
    /**
     * Map size in cells, each read from the file as a byte plus one.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * One byte per cell, indexed [row][col]; the low seven bits index tileSources and tileLayer,
     * and 127 in those bits marks a cell with no tile.
     */
    public static byte[][] tileIds;
    /**
     * Per-cell byte read right after each tileIds row; a value of 2 is passed as true to
     * drawRegion's boolean argument.
     */
    static byte[][] tileFlags;
    static Image[] tileImages;
    static Image[][] imageSheets;
    /**
     * One record per animation: [0] current frame, [1] frame count, [2] the tileSources index that
     * the animation rewrites.
     */
    static byte[][] animStates;
    static Image[] sheetImages;
    /**
     * Every tile cut from every sheet, in sheet order and row-major within a sheet, packed as
     * sheet index << 24 | source x << 16 | source y << 8 | tile height; all four parts must fit in
     * eight bits.
     */
    static int[] tileSources;
    /**
     * Per animation, the packed tileSources values of its frames, copied at load time.
     */
    static int[][] animFrames;
    /**
     * Sub-cell remainders from setCamera, zero or negative: scrollY holds the horizontal one and
     * scrollX the vertical one, and tickQuake adds its shake on top.
     */
    static int scrollX;
    static int scrollY;
    public static int viewCol;
    public static int viewRow;
    public static int viewWidthTiles;
    public static int viewHeightTiles;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    static DataInputStream mapReader;
    /**
     * Low byte of each tileSources entry, the tile image height, taken once at load. Heights above
     * tileHeight are drawn by render and the rest go into the back buffer.
     */
    static byte[] tileLayer;
    /**
     * drawMap has two rows and two columns per map cell and is filled from tileIds by
     * GameState.expandGrid; pathMap is the per-search copy that findPath writes actor blocks into.
     */
    static byte[][] drawMap;
    static byte[][] pathMap;
    static boolean scrolling;
    static int shakeOffset;
    static int scrollStep;
    /**
     * Shake offsets applied one per frame; tickQuake stops after eight steps, so only the first
     * eight entries are read.
     */
    static byte[] quakeOffsets;
    static byte quakeDir;
    static byte quakeState;
    static boolean flashing;
    static boolean showOverlay;
    public static int flashIndex;
    public static int[] flashColorA;
    public static int[] flashColorB;
    public static int[] flashColorC;
    public static int[] blankColors;
    public static int[] flashPalette;
    /**
     * Mode 0 makes drawCurtain grow the bars and mode 1 shrinks them; curtainHeight is the current
     * bar height.
     */
    static byte curtainMode;
    static boolean curtainOpen;
    static int curtainHeight;
    /**
     * Shape bytes from getShape, shapeW * shapeH entries; setTileState raises one entry by 50 at
     * most once.
     */
    public static byte[] tileStates;
    public static int shapeW;
    public static int shapeH;
    public static byte stateA;
    public static byte stateB;
    /**
     * Time of the last animation step, compared against the 180 ms period in updateAnimation.
     */
    static long lastAnimTime;
    /**
     * Pixels moved per stepCamera call toward targetX, targetY.
     */
    static int moveSpeed;
    static int targetX;
    static int targetY;
    /**
     * Off-screen image of bufferWidth by bufferHeight pixels used as a ring. The cell at
     * bufferOffX, bufferOffY is the view's top-left cell, and later cells wrap around past the far
     * edges.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static int bufferOffX;
    static int bufferOffY;
    /**
     * View cell the buffer was last drawn for. The value -127 is never one step from a real column
     * or row, so the next setCamera repaints the whole buffer.
     */
    static int lastCol;
    static int lastRow;

    /**
     * Starts the shared loader thread if none exists, reads the map named by GameText.mapDir, the
     * id and ".m", and sets the pixel sizes. With loadTiles false only the grids are read, so
     * tileLayer, sheetImages, tileSources and the animation tables keep what they held. On an
     * IOException the trace is printed and whatever was read before the failure stays in place.
     */
    public static void loadMap(int mapId, boolean loadTiles) {

        try {
            System.gc();
            if (GameScreen.loadThread == null) {
                GameScreen.loadThread = new Thread(GameScreen.instance);
                GameScreen.loadThread.start();
            }
            // The shared text buffer is cleared first so the file name doesn't run on from earlier
            // text.
            GameState.textBuffer.setLength(0);
            mapReader = new DataInputStream(GameState.openResourceStream(GameState.textBuffer.append(GameText.mapDir).append(mapId).append(".m").toString()));
            readMapData(loadTiles);
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;
            if (loadTiles) {
                System.out.println(new StringBuffer().append("TiledIndex.length: ").append(tileSources.length).toString());
                tileLayer = new byte[tileSources.length];
                int i = tileLayer.length;
                for (int j = 0; j < i; j++) {
                    // Masking with 0xff keeps the packed tile height; for example 0x01301818 gives
                    // 0x18, which is 24.
                    tileLayer[j] = (byte) (tileSources[j] & 0xff);
                }
            }
            // Double resolution in both directions: a 20 by 30 map gives a 40 by 60 drawMap.
            drawMap = new byte[tileIds.length << 1][tileIds[0].length << 1];
            pathMap = null; // findPath sizes it again for this map
            GameState.expandGrid(tileIds, drawMap);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores param for the slot. When useGiven is set it also loads shape setA, which is null for
     * types outside 1 to 13, along with the two state bytes. The shape entry at the stored slot
     * value is then raised by 50 unless it is already 50 or more, so repeated calls don't add
     * twice: 13 becomes 63 and stays 63. The stored value must lie within the shape's shapeW *
     * shapeH entries.
     */
    static void setTileState(byte tileId, byte param, boolean useGiven, byte setA, byte setB, byte setC) {
        GameState.slotData[tileId] = param;
        if (useGiven) {
            GameState.stageB = setA;
            tileStates = null;
            tileStates = getShape(setA);
            stateB = setB;
            stateA = setC;
        }
        if ((tileStates != null) && (tileStates[GameState.slotData[tileId]] < 50)) {
            tileStates[GameState.slotData[tileId]] += 50;
        }
    }

    /**
     * Returns a new array of shapeW * shapeH bytes for types 1 to 13 and sets shapeW and shapeH as
     * a side effect. Any other type returns null and leaves them as they were. Each call
     * allocates, so edits to a returned array don't carry over to the next call.
     */
    private static byte[] getShape(int type) {
        switch (type) {
            default:
                break;
            case 1:
                shapeW = 3;
                shapeH = 4;
                return new byte[]{0, 2, 0, 0, 1, 12, 0, 0, 0, 6, 13, 3};
            case 2:
                shapeW = 3;
                shapeH = 4;
                return new byte[]{1, 13, 11, 3, 0, 0, 14, 0, 0, 0, 4, 0};
            case 3:
                shapeW = 2;
                shapeH = 5;
                return new byte[]{1, 13, 7, 2, 0, 0, 0, 6, 10, 3};
            case 4:
                shapeW = 2;
                shapeH = 3;
                return new byte[]{1, 13, 7, 1, 13, 8};
            case 5:
                shapeW = 3;
                shapeH = 3;
                return new byte[]{0, 5, 3, 1, 10, 7, 0, 0, 4};
            case 6:
                shapeW = 2;
                shapeH = 5;
                return new byte[]{1, 11, 13, 11, 3, 0, 4, 0, 4, 0};
            case 7:
                shapeW = 2;
                shapeH = 4;
                return new byte[]{0, 5, 11, 3, 1, 8, 4, 0};
            case 8:
                shapeW = 3;
                shapeH = 3;
                return new byte[]{1, 7, 0, 1, 12, 0, 0, 6, 3};
            case 9:
                shapeW = 4;
                shapeH = 3;
                return new byte[]{0, 1, 7, 0, 5, 8, 1, 12, 0, 0, 4, 0};
            case 10:
                shapeW = 3;
                shapeH = 3;
                return new byte[]{0, 2, 0, 0, 9, 7, 1, 8, 4};
            case 11:
                shapeW = 2;
                shapeH = 3;
                return new byte[]{1, 7, 0, 1, 10, 3};
            case 12:
                shapeW = 3;
                shapeH = 4;
                return new byte[]{1, 13, 7, 0, 0, 5, 10, 3, 0, 4, 0, 0};
            case 13:
                shapeW = 1;
                shapeH = 7;
                return new byte[]{1, 13, 13, 13, 13, 13, 3};
        }
        return null;
    }

    /**
     * Drops every map array so the garbage collector can reclaim them, then requests a collection.
     * tileIds, drawMap and tileFlags are walked without a null check, so a map must have been
     * loaded since the last unload. The back buffer image is kept for the next map.
     */
    public static void unload() {
        if (tileImages != null) {
            int i = tileImages.length;
            for (int j = 0; j < i; j++) {
                tileImages[j] = null;
            }
            tileImages = null;
        }
        for (int j = 0; j < tileIds.length; j++) {
            tileIds[j] = null;
        }
        tileIds = null;

        for (int k = 0; k < drawMap.length; k++) {
            drawMap[k] = null;
        }
        drawMap = null;

        if (pathMap != null) {
            for (int l = 0; l < pathMap.length; l++) {
                pathMap[l] = null;
            }
            pathMap = null;
        }
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = null;
        }
        tileFlags = null;

        if (imageSheets != null) {
            int i = imageSheets.length;
            for (int j = 0; j < i; j++) {
                imageSheets[j] = null;
            }
            imageSheets = null;
        }
        animStates = null;
        animFrames = null;
        tileSources = null;
        if (sheetImages != null) {
            int i = sheetImages.length;
            for (int j = 0; j < i; j++) {
                sheetImages[j] = null;
            }
            sheetImages = null;
        }
        tileLayer = null;
        System.gc();
    }

    /**
     * True when a screen-wide window starting at pixel px lies fully inside the map. With a
     * 480-pixel map and a 240-pixel screen, 0 to 240 pass and -1 or 241 fail; fitsY does the same
     * for height.
     */
    public static boolean fitsX(int px) {
        if ((px < 0) || (px + GameState.screenWidth > mapPixelWidth)) {
            return false;
        }
        return true;
    }

    public static boolean fitsY(int py) {
        if ((py < 0) || (py + GameState.screenHeight > mapPixelHeight)) {
            return false;
        }
        return true;
    }

    /**
     * At most once per 180 ms, writes each animation's current frame into its tileSources slot and
     * advances the frame. Because the drawing code reads tileSources, every cell using that slot
     * changes picture without touching tileIds. A call less than 180 ms after the last step does
     * nothing.
     */
    public static void updateAnimation() {
        if ((animFrames != null) || (imageSheets != null)) {
            long time = System.currentTimeMillis();
            if (time - lastAnimTime >= 180L) {
                int i = animFrames.length;
                for (int j = 0; j < i; j++) {
                    byte frame = animStates[j][0];
                    tileSources[animStates[j][2]] = animFrames[j][frame];
                    byte k;
                    // Wraps at the frame count: with 3 frames the index runs 0, 1, 2, 0.
                    if ((k = (byte) (frame + 1)) >= animStates[j][1]) {
                        k = 0;
                    }
                    animStates[j][0] = k;
                }
                lastAnimTime = time;
            }
        }
    }

    /**
     * Draws the on-screen sprites in half-row order with the same depth rule as render, but
     * without tiles or projectiles; drawFlash uses it when showOverlay is set.
     */
    private static void drawObjects(Graphics g) {
        int endRow = viewRow + viewHeightTiles;
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int endCol = viewCol + viewWidthTiles;
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        byte[] drawn = null;
        Actor deferred = null;
        // tileGrid is indexed in half cells, so view rows and columns are doubled. Columns start
        // two cells left of the view, so sprites stored in the four half-columns just off the left
        // edge are drawn too.
        for (int r = viewRow << 1; r < (endRow << 1); r++) {
            int colStart;
            for (int c = (colStart = viewCol - 2) << 1; c < (endCol << 1); c++) {
                if (c >= 0) {
                    Actor obj;
                    if ((obj = GameState.tileGrid[r][c]) != null) {
                        if (obj.type == 0) {
                            // Actors of type 0 wait until their half-row is finished; only the
                            // last one found in the row is kept.
                            deferred = obj;
                        } else {
                            obj.draw(g);
                        }
                    }
                }
            }
            // Effects whose aimRow is above the deferred actor's tileY are drawn first and marked
            // in drawn, and the rest after it, so the actor covers the first group and is covered
            // by the second.
            if (deferred != null) {
                int sz;
                if ((sz = GameState.npcList.size()) == 0) {
                    deferred.draw(g);
                } else {
                    drawn = new byte[sz];
                    long nowTime = System.currentTimeMillis();
                    for (int j = 0; j < sz; j++) {
                        SkillEffect effect;
                        if ((effect = (SkillEffect) GameState.npcList.elementAt(j)).aimRow < deferred.tileY) {
                            drawn[j] = 1;
                            if ((effect.timedStop) && (nowTime - effect.stopStart >= effect.stopDuration)) {
                            }
                            effect.draw(g);
                        }
                    }
                    deferred.draw(g);
                    for (int k = 0; k < sz; k++) {
                        SkillEffect effect;
                        if (drawn[k] != 1) {
                            if ((effect = (SkillEffect) GameState.npcList.elementAt(k)).aimRow >= deferred.tileY) {
                                if ((effect.timedStop) && (nowTime - effect.stopStart >= effect.stopDuration)) {
                                }
                                effect.draw(g);
                            }
                        }
                    }
                }
                deferred = null;
            }
        }
    }

    /**
     * Grid search on the half-cell grid from (startX, startY) to (endX, endY), where x is the
     * column and y the row. Each step costs 10, and the estimate is Manhattan distance times 10;
     * from (0,0) to (3,4) the start node gets h = 70. Returns byte[]{col, row} entries from start
     * to end, both included, or an empty Vector when the end can't be reached.
     */
    public static Vector findPath(int startX, int startY, int endX, int endY, boolean avoidActors) {
        PathNode bestNode = null;
        Hashtable openSet = new Hashtable();
        PathNode curNode = null;
        Hashtable closedSet = new Hashtable();
        PathNode startNode = null;
        Vector path = new Vector();
        byte[] reversePath = null;
        startNode = new PathNode(startX, startY, 0, (Math.abs(endX - startX) + Math.abs(endY - startY)) * 10);
        putNode(startNode, openSet);
        boolean found = false;
        // Pairs of (row delta, column delta): left, up, down, right; the loop reads them two at a
        // time.
        byte[] neighbors = {0, -1, -1, 0, 1, 0, 0, 1};
        if (pathMap == null) {
            pathMap = new byte[GameState.tileGrid.length][GameState.tileGrid[0].length];
        }
        // Works on a copy so drawMap stays untouched while actor cells are marked for this search.
        int length = drawMap.length;
        for (int j = 0; j < length; j++) {
            System.arraycopy(drawMap[j], 0, pathMap[j], 0, pathMap[j].length);
        }
        // roleSlotIds[0] holds the last slot index in use, and slots from 2 on are checked. Actors
        // of type 4, 5 or 6 never block; the others block only in states 0, 1 or 3.
        if (avoidActors == true) {
            byte jb = GameState.roleSlotIds[0];
            Actor blocker;
            for (int k = 2; k <= jb; k++) {
                if ((blocker = GameState.getRoleById(GameState.roleSlotIds[k].byteValue())).type != 4) {
                    if (blocker.type != 5) {
                        if (blocker.type != 6) {
                            if ((blocker.state == 0) || (blocker.state == 1) || (blocker.state == 3)) {
                                // Setting bit 0x80 makes the signed byte negative, which the >= 0
                                // test below treats as a wall: 0x05 becomes 0x85, that is -123.
                                // Cells already negative in drawMap are walls as well.
                                pathMap[blocker.tileY][blocker.tileX] = (byte) (pathMap[blocker.tileY][blocker.tileX] | 0x80);
                            }
                        }
                    }
                }
            }
        }
        while (openSet.size() > 0) {
            // The open node with the lowest fCost moves to the closed set. The loop ends on
            // reaching the end cell or when no open nodes remain.
            bestNode = pollBest(openSet);
            removeNode(bestNode, openSet);
            putNode(bestNode, closedSet);
            if ((bestNode.col == endX) && (bestNode.row == endY)) {
                found = true;
                break;
            }
            for (int dir = 0; dir < 8; dir += 2) {
                int tx;
                if (((tx = bestNode.row + neighbors[dir]) >= 0) && (tx < mapRows << 1)) {
                    int ty;
                    if (!(((ty = bestNode.col + neighbors[(dir + 1)]) == bestNode.col) && (tx == bestNode.row))) {
                        if ((ty >= 0) && (ty < mapCols << 1)) {
                            // Only cells with a non-negative value that are not yet closed are
                            // considered.
                            if ((pathMap[tx][ty] >= 0) && (getNode(ty, tx, closedSet) == null)) {
                                if ((curNode = getNode(ty, tx, openSet)) == null) {
                                    int h = (Math.abs(endX - ty) + Math.abs(endY - tx)) * 10;
                                    // diagonal steps cost 14, straight steps 10
                                    if (Math.abs(ty - bestNode.col) == Math.abs(tx - bestNode.row)) {
                                        curNode = new PathNode(ty, tx, bestNode.gCost + 14, h);
                                    } else {
                                        curNode = new PathNode(ty, tx, bestNode.gCost + 10, h);
                                    }
                                    curNode.parent = bestNode;
                                    putNode(curNode, openSet);
                                } else {
                                    // A cell reached again through this node keeps the cheaper
                                    // route, and its parent is repointed when this one is cheaper.
                                    int newG;
                                    if ((curNode.col == bestNode.col) || (curNode.row == bestNode.row)) {
                                        newG = bestNode.gCost + 10;
                                    } else {
                                        newG = bestNode.gCost + 14;
                                    }
                                    if (curNode.gCost > newG) {
                                        curNode.gCost = newG;
                                        curNode.parent = bestNode;
                                        curNode.fCost = (curNode.gCost + curNode.hCost);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        startNode = null;
        Vector reversed = new Vector();
        if (found) {
            // The end node sits in the closed set, and its parent chain leads back to the start,
            // whose parent is null.
            PathNode cur = getNode(endX, endY, closedSet);
            while (cur != null) {
                reversed.addElement(new byte[]{(byte) cur.col, (byte) cur.row});
                cur = cur.parent;
            }
        }
        // Reverses the chain so the returned path begins at the start cell.
        for (int i = reversed.size() - 1; i >= 0; i--) {
            path.addElement(reversed.elementAt(i));
        }
        reversed.removeAllElements();
        openSet.clear();
        closedSet.clear();
        return path;
    }

    /**
     * Keys nodes by (col << 16) + row, so column 3, row 5 gives 196613; keys stay distinct while
     * rows are below 65536. getNode and removeNode build the same key.
     */
    private static void putNode(PathNode node, Hashtable table) {
        Integer key = null;
        key = new Integer((node.col << 16) + node.row);
        table.put(key, node);
    }

    private static PathNode getNode(int col, int row, Hashtable table) {
        Integer key = null;
        key = new Integer((col << 16) + row);
        return (PathNode) table.get(key);
    }

    private static void removeNode(PathNode node, Hashtable table) {
        Integer key = null;
        key = new Integer((node.col << 16) + node.row);
        table.remove(key);
    }

    /**
     * Linear scan for the lowest fCost; returns null for an empty table. Because of >=, a tie goes
     * to the node enumerated last, and Hashtable enumeration order follows its internal layout,
     * not insertion order.
     */
    private static PathNode pollBest(Hashtable table) {
        PathNode best = null;
        Enumeration enumElements = table.elements();
        while (enumElements.hasMoreElements()) {
            PathNode node = (PathNode) enumElements.nextElement();
            if (best == null) {
                best = node;
            } else if (best.fCost >= node.fCost) {
                best = node;
            }
        }
        return best;
    }

    /**
     * Parses the stream in order: a skipped byte, columns - 1, rows - 1, two skipped bytes, the
     * sheet count, then the size of tileSources minus one. Next come each sheet's tile width, tile
     * height and UTF name; then the animation count with a start index and a length for each; then
     * every tileIds row followed by the matching tileFlags row. Every field is read even with
     * loadTiles false, so the stream stays aligned. The stream is closed and cleared at the end.
     */
    private static void readMapData(boolean loadTiles) throws IOException {
        mapReader.readByte();
        mapCols = (MathUtil.unsignedByte(mapReader.readByte()) + 1);
        mapRows = (MathUtil.unsignedByte(mapReader.readByte()) + 1);
        mapReader.readByte();
        mapReader.readByte();
        int imageCount = MathUtil.unsignedByte(mapReader.readByte());
        int animCount = MathUtil.unsignedByte(mapReader.readByte());
        if (loadTiles == true) {
            sheetImages = new Image[imageCount + 1];
            tileSources = new int[animCount + 1];
        }
        byte[] entry = null;
        byte colIndex = 0;
        int rowIndex = 0;
        for (int i = 0; i < imageCount; i++) {
            int tw = MathUtil.unsignedByte(mapReader.readByte());
            int th = MathUtil.unsignedByte(mapReader.readByte());
            String name = mapReader.readUTF();
            if (loadTiles == true) {
                GameState.textBuffer.setLength(0);
                sheetImages[i] = dp.client.ImageLoader.loadImage(GameState.textBuffer.append(GameText.mapDir).append(name).append(GameText.binExt).toString());
                int width = sheetImages[i].getWidth();
                int height = sheetImages[i].getHeight();
                // Only whole tiles are cut, and leftover pixels at the right or bottom edge are
                // ignored; a 100 by 50 sheet of 24-pixel tiles gives 4 columns and 2 rows.
                int rows = height / th;
                int cols = width / tw;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        // sheet index, source x, source y and tile height packed into one int
                        int packed = i << 24 | c * tw << 16;
                        packed |= r * th << 8;
                        packed |= th;
                        // Example: sheet 1, column 2, row 1 of 24-pixel tiles packs to 0x01301818.
                        // A source x or y above 255 would run into the field above it.
                        tileSources[colIndex] = packed;
                        colIndex++;
                    }
                }
            }
        }
        byte count;
        // The count is a signed byte, so zero, or a value above 127 read as negative, skips the
        // animation block.
        if ((count = mapReader.readByte()) > 0) {
            if (loadTiles == true) {
                animFrames = new int[count][];
                animStates = new byte[count][3];
            }
            for (int i = 0; i < count; i++) {
                byte start = mapReader.readByte();
                byte len = mapReader.readByte();
                if (loadTiles == true) {
                    animStates[i][0] = 0;
                    animStates[i][1] = len;
                    animStates[i][2] = start;
                    animFrames[i] = new int[len];
                    for (int j = 0; j < len; j++) {
                        // Frames are copied before any animation runs, so each frame holds an
                        // original sliced tile.
                        animFrames[i][j] = tileSources[(start + j)];
                    }
                }
            }
        }
        tileIds = null;
        tileIds = new byte[mapRows][mapCols];
        tileFlags = null;
        tileFlags = new byte[mapRows][mapCols];
        for (int i = 0; i < mapRows; i++) {
            mapReader.read(tileIds[i]);
            mapReader.read(tileFlags[i]);
        }
        mapReader.close();
        mapReader = null;
    }

    /**
     * Moves the camera moveSpeed pixels along the straight line toward targetX, targetY and
     * returns true once it arrives. Example: from (0,0) toward (30,40) with a distance of 50, the
     * step is 30*4/50 = 2 across and 40*4/50 = 3 down after integer division.
     */
    static boolean stepCamera() {
        int tx = targetX;
        int ty = targetY;
        int dist;
        // A zero distance snaps straight to the target, which also keeps the divisions below from
        // dividing by zero.
        if ((dist = (int) MathUtil.sqrt((long) ((tx - GameState.cameraX) * (tx - GameState.cameraX) + (ty - GameState.cameraY) * (ty - GameState.cameraY)))) == 0) {
            setCamera(tx, ty);
            return true;
        }
        int dx = (tx - GameState.cameraX) * moveSpeed / dist;
        int dy = (ty - GameState.cameraY) * moveSpeed / dist;
        int nx = GameState.cameraX + dx;
        int ny = GameState.cameraY + dy;
        // Clamps on the side the camera starts from, so a step that would overshoot stops exactly
        // at the target.
        if (GameState.cameraX > targetX) {
            if (nx < targetX) {
                nx = targetX;
            }
        } else if (nx > targetX) {
            nx = targetX;
        }
        if (GameState.cameraY > targetY) {
            if (ny < targetY) {
                ny = targetY;
            }
        } else if (ny > targetY) {
            ny = targetY;
        }
        setCamera(nx, ny);
        if ((nx == tx) && (ny == ty)) {
            return true;
        }
        return false;
    }

    /**
     * Applies one shake offset per frame: quakeDir 0 moves the vertical remainder and 1 the
     * horizontal one, while other values only count steps. The entries -5, 0, 5, 0, -4, 0, 4, 0
     * sum to zero, so a full shake leaves the remainders where they began. After the eighth step
     * it clears the repaint request and the script's shake variable.
     */
    private static void tickQuake() {
        switch (quakeDir) {
            case 0:
                scrollX += quakeOffsets[scrollStep];
                break;
            case 1:
                scrollY += quakeOffsets[scrollStep];
                break;
        }
        if (++scrollStep >= 8) {
            scrollStep = 0;
            scrolling = false;
            GameScreen.instance.setNeedsRepaint(false);
            QuestScript.removeVariable(GameText.shakeKey);
        }
    }

    /**
     * Fills the screen with one palette colour per frame and draws the sprites on top when
     * showOverlay is set. It ends after one pass through flashPalette by clearing the repaint
     * request and the script's flash variable. render returns right after this call, so the map
     * isn't drawn while a flash runs; flashPalette must be set before flashing is turned on.
     */
    private static void drawFlash(Graphics g) {
        g.setColor(flashPalette[flashIndex]);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (showOverlay) {
            drawObjects(g);
        }
        if (++flashIndex >= flashPalette.length) {
            flashIndex = 0;
            flashing = false;
            GameScreen.instance.setNeedsRepaint(false);
            QuestScript.removeVariable(GameText.flashKey);
        }
    }

    /**
     * Moves black bars at the top and bottom edges by a sixteenth of the screen height per frame:
     * mode 0 grows them to a quarter and mode 1 shrinks them to nothing. On a 320-pixel screen
     * each step is 20 pixels and the full bar is 80, reached in four frames. On finishing it
     * clears the repaint request and the script's zoom variable; any other mode leaves the height
     * as it is and never finishes.
     */
    private static void drawCurtain(Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0);
        boolean finished = false;
        if (curtainMode == 0) {
            curtainHeight += (GameState.screenHeight >> 4);
            if (curtainHeight >= (GameState.screenHeight >> 2)) {
                curtainHeight = (GameState.screenHeight >> 2);
                finished = true;
            }
        } else if (curtainMode == 1) {
            curtainHeight -= (GameState.screenHeight >> 4);
            if (curtainHeight <= 0) {
                curtainHeight = 0;
                finished = true;
            }
        }
        g.fillRect(0, 0, GameState.screenWidth, curtainHeight);
        g.fillRect(0, GameState.screenHeight - curtainHeight, GameState.screenWidth, curtainHeight);
        if (finished) {
            GameScreen.instance.setNeedsRepaint(false);
            QuestScript.removeVariable(GameText.zoomKey);
            curtainOpen = false;
        }
    }

    /**
     * Draws one frame: steps the active effects, copies the back buffer at the sub-cell offset,
     * then goes through each half-row drawing tall tiles, projectiles and sprites in depth order.
     */
    static void render(Graphics g) {
        shakeOffset = 0;
        if (scrolling) {
            tickQuake();
        }
        if (flashing) {
            drawFlash(g);
            return;
        }
        if (curtainOpen) {
            drawCurtain(g);
        }
        // The horizontal remainder is scrollY and the vertical one scrollX, so they are passed in
        // x, y order.
        drawWrapped(scrollY, scrollX, g);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        Actor deferred = null;
        // Rows run four cells past the view because tall tiles are drawn upward from their row's
        // base and can reach the screen from rows below it.
        int endRow = viewRow + viewHeightTiles;
        if (endRow + 4 <= mapRows) {
            endRow += 4;
        } else {
            endRow = mapRows;
        }
        int endCol = viewCol + viewWidthTiles;
        if (endCol <= mapCols) {
        } else {
            endCol = mapCols;
        }
        byte[] drawn = null;
        boolean layerToggle = false;
        // py tracks the bottom of the current half-row. It starts one half cell, 12 of the 24
        // pixels, below the top remainder and gains 12 per half-row, so on every odd half-row it
        // is the base of the full cell.
        int py = scrollX + 12;
        for (int r = viewRow << 1; r < (endRow << 1); r++) {
            if (r >= 0) {
                // Tall tiles are drawn on every second half-row, once per cell row, before that
                // half-row's sprites. Sprites in the upper half of the cell therefore end up
                // behind the tile, and those in the lower half in front of it.
                if (layerToggle) {
                    int c = viewCol;
                    int px = scrollY;
                    while (c < endCol) {
                        int di = c;
                        if (di >= 0) {
                            int index;
                            if ((index = tileIds[(r >> 1)][di] & 0x7F) != 127) {
                                int yOff;
                                // Only tiles taller than a cell are drawn here, since shorter ones
                                // are already in the back buffer. Each image is raised by its
                                // height so its bottom sits on py: a 48-pixel tile at py 120
                                // starts at y 72.
                                if ((yOff = MathUtil.unsignedByte(tileLayer[index])) > tileHeight) {
                                    dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[(r >> 1)][di] == 2, px, py - yOff + shakeOffset, g);
                                }
                            }
                        }
                        c++;
                        px += tileHeight;
                    }
                    layerToggle = false;
                } else {
                    layerToggle = true;
                }
                // Same half-cell sprite scan as drawObjects, except that projectiles in the same
                // grid cell are drawn first; every cell walks the whole projectile list.
                for (int c = viewCol - 2 << 1; c < (endCol << 1); c++) {
                    if (c >= 0) {
                        CountdownEffect cd;
                        if (GameState.projectileCount != 0) {
                            for (int jj = 0; jj < GameState.projectileCount; jj++) {
                                cd = (CountdownEffect) GameState.projectileList.elementAt(jj);
                                if (cd.gridY == r) {
                                    if (cd.gridX == c) {
                                        cd.draw(g);
                                    }
                                }
                            }
                        }
                        Actor obj;
                        if ((obj = GameState.tileGrid[r][c]) != null) {
                            if (obj.type == 0) {
                                deferred = obj;
                            } else {
                                obj.draw(g);
                            }
                        }
                    }
                }
                // Same ordering as in drawObjects, with the count taken from GameState.npcCount.
                if (deferred != null) {
                    if (GameState.npcCount == 0) {
                        deferred.draw(g);
                    } else {
                        drawn = new byte[GameState.npcCount];
                        long nowTime = System.currentTimeMillis();
                        for (int j = 0; j < GameState.npcCount; j++) {
                            SkillEffect effect;
                            if ((effect = (SkillEffect) GameState.npcList.elementAt(j)).aimRow < deferred.tileY) {
                                drawn[j] = 1;
                                if ((effect.timedStop) && (nowTime - effect.stopStart >= effect.stopDuration)) {
                                }
                                effect.draw(g);
                            }
                        }
                        deferred.draw(g);
                        for (int k = 0; k < GameState.npcCount; k++) {
                            SkillEffect effect;
                            if (drawn[k] != 1) {
                                if ((effect = (SkillEffect) GameState.npcList.elementAt(k)).aimRow >= deferred.tileY) {
                                    if ((effect.timedStop) && (nowTime - effect.stopStart >= effect.stopDuration)) {
                                    }
                                    effect.draw(g);
                                }
                            }
                        }
                    }
                    deferred = null;
                }
            }
            py += 12;
        }
    }

    /**
     * Sizes the ring buffer to the view in cells, creates the image only the first time, clears it
     * to black and puts the ring origin back at the top-left.
     */
    private static void initBuffer() {
        bufferWidth = viewWidthTiles * tileWidth;
        bufferHeight = viewHeightTiles * tileHeight;
        if (backBuffer == null) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
        }
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        bufferOffX = 0;
        bufferOffY = 0;
    }

    /**
     * Keeps the ring buffer in step after the view moves one column; it is called before lastCol
     * is updated, since it compares against it. Moving right, the buffer column at bufferOffX held
     * the column that just left, so the new rightmost column is drawn there and the origin moves
     * one cell right, wrapping at bufferWidth. Moving left, the origin first steps back one cell,
     * wrapping from 0 to the last cell, and the new leftmost column is drawn at the new origin. A
     * jump of more than one column repaints the whole buffer.
     */
    private static void shiftColumn() {
        if (lastCol + 1 == viewCol) {
            int rowEnd = viewRow + viewHeightTiles;
            if (rowEnd <= mapRows) {
            } else {
                rowEnd = mapRows;
            }
            // The new right-hand column, clamped to the last map column near the map's right edge.
            int col = viewCol + viewWidthTiles - 1;
            if (col <= mapCols - 1) {
            } else {
                col = mapCols - 1;
            }
            int sy = 0;
            int py = bufferOffY;
            for (int r = viewRow; r < rowEnd; r++) {
                int index;
                if ((index = tileIds[r][col] & 0x7F) != 127) {
                    if (tileLayer[index] <= tileHeight) {
                        dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[r][col] == 2, bufferOffX, py, backGraphics);
                    }
                }
                // Rows wrap to the buffer top at bufferHeight, continuing the ring downward from
                // bufferOffY.
                if ((py += tileWidth) >= bufferHeight) {
                    py = 0;
                }
            }
            bufferOffX += tileWidth;
            if (bufferOffX == bufferWidth) {
                bufferOffX = 0;
            }
        } else if (lastCol - 1 == viewCol) {
            if (bufferOffX == 0) {
                bufferOffX = bufferWidth - tileWidth;
            } else {
                bufferOffX -= tileWidth;
            }
            int rowEnd = viewRow + viewHeightTiles;
            if (rowEnd <= mapRows) {
            } else {
                rowEnd = mapRows;
            }
            int col = viewCol;
            int sy = 0;
            int py = bufferOffY;
            for (int r = viewRow; r < rowEnd; r++) {
                int index;
                if ((index = tileIds[r][col] & 0x7F) != 127) {
                    if (tileLayer[index] <= tileHeight) {
                        dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[r][col] == 2, bufferOffX, py, backGraphics);
                    }
                }
                if ((py += tileHeight) >= bufferHeight) {
                    py = 0;
                }
            }
        } else if (lastCol != viewCol) {
            redrawAll();
        }
    }

    /**
     * The same ring update for a move of one row up or down. It draws across the buffer from
     * bufferOffX, wrapping columns at bufferWidth; larger jumps repaint everything.
     */
    private static void shiftRow() {
        if (lastRow + 1 == viewRow) {
            int colEnd = viewCol + viewWidthTiles;
            if (colEnd <= mapCols) {
            } else {
                colEnd = mapCols;
            }
            int row = viewRow + viewHeightTiles - 1;
            if (row <= mapRows - 1) {
            } else {
                row = mapRows - 1;
            }
            int sx = 0;
            int px = bufferOffX;
            for (int c = viewCol; c < colEnd; c++) {
                int index;
                if ((index = tileIds[row][c] & 0x7F) != 127) {
                    if (tileLayer[index] <= tileHeight) {
                        dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[row][c] == 2, px, bufferOffY, backGraphics);
                    }
                }
                if ((px += tileWidth) >= bufferWidth) {
                    px = 0;
                }
            }
            bufferOffY += tileHeight;
            if (bufferOffY == bufferHeight) {
                bufferOffY = 0;
            }
        } else if (lastRow - 1 == viewRow) {
            if (bufferOffY == 0) {
                bufferOffY = bufferHeight - tileHeight;
            } else {
                bufferOffY -= tileHeight;
            }
            int colEnd = viewCol + viewWidthTiles;
            if (colEnd <= mapCols) {
            } else {
                colEnd = mapCols;
            }
            int row = viewRow;
            int sx = 0;
            int px = bufferOffX;
            for (int c = viewCol; c < colEnd; c++) {
                int index;
                if ((index = tileIds[row][c] & 0x7F) != 127) {
                    if (tileLayer[index] <= tileHeight) {
                        dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[row][c] == 2, px, bufferOffY, backGraphics);
                    }
                }
                if ((px += tileWidth) >= bufferWidth) {
                    px = 0;
                }
            }
        } else if (lastRow != viewRow) {
            redrawAll();
        }
    }

    /**
     * Repaints every short tile of the view into the buffer from the top-left and resets the ring
     * origin to zero, so the buffer is no longer wrapped. Cells on the negative side of the map
     * are skipped but still take their slot, which keeps later cells in place.
     */
    private static void redrawAll() {
        bufferOffX = 0;
        bufferOffY = 0;
        int endRow = viewRow + viewHeightTiles;
        if (endRow <= mapRows) {
        } else {
            endRow = mapRows;
        }
        int endCol = viewCol + viewWidthTiles;
        if (endCol <= mapCols) {
        } else {
            endCol = mapCols;
        }
        int sx = 0;
        int sy = 0;
        int px = 0;
        int py = 0;
        for (int r = viewRow; r < endRow; r++) {
            if (r >= 0) {
                px = 0;
                for (int c = viewCol; c < endCol; c++) {
                    int index;
                    if (c >= 0) {
                        if ((index = tileIds[r][c] & 0x7F) != 127) {
                            if (tileLayer[index] <= tileHeight) {
                                dp.client.ImageLoader.drawRegion(sheetImages[(tileSources[index] >> 24 & 0xFF)], tileSources[index] >> 16 & 0xFF, tileSources[index] >> 8 & 0xFF, tileWidth, tileSources[index] & 0xFF, -1, tileFlags[r][c] == 2, px, py, backGraphics);
                            }
                        }
                    }
                    px += tileWidth;
                }
            }
            py += tileHeight;
        }
    }

    /**
     * Draws the ring buffer unrolled at (px, py) as four clipped pieces: the part from the origin
     * to the far edges first, then the wrapped right strip, the bottom strip and the corner. With
     * bufferWidth 240 and bufferOffX 48, buffer x 48 to 239 lands at px to px+191 and buffer x 0
     * to 47 at px+192. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawWrapped(int px, int py, Graphics g) {
        int sx = px;
        int sy = py;
        g.setClip(sx, sy, bufferWidth - bufferOffX, bufferHeight - bufferOffY);
        g.drawImage(backBuffer, sx - bufferOffX, sy - bufferOffY, 20);
        sx = px + (bufferWidth - bufferOffX);
        sy = py;
        g.setClip(sx, sy, bufferOffX, bufferHeight - bufferOffY);
        g.drawImage(backBuffer, sx, sy - bufferOffY, 20);
        sx = px;
        sy = py + (bufferHeight - bufferOffY);
        g.setClip(sx, sy, bufferWidth - bufferOffX, bufferOffY);
        g.drawImage(backBuffer, sx - bufferOffX, sy, 20);
        sx = px + (bufferWidth - bufferOffX);
        sy = py + (bufferHeight - bufferOffY);
        g.setClip(sx, sy, bufferOffX, bufferOffY);
        g.drawImage(backBuffer, sx, sy, 20);
    }

    /**
     * Places the camera's top-left corner at pixel (x, y). It works out the view cell, scrolls the
     * ring buffer when that cell changed, and stores the sub-cell remainder. For x 50 with
     * 24-pixel cells, viewCol is 2 and scrollY is 48 - 50 = -2, so drawing starts two pixels left
     * of the screen edge. The buffer must already exist, so resize has to run before the first
     * call.
     */
    static void setCamera(int x, int y) {
        viewCol = x / tileWidth;
        if (lastCol != viewCol) {
            shiftColumn();
            lastCol = viewCol;
        }
        viewRow = y / tileHeight;
        if (lastRow != viewRow) {
            shiftRow();
            lastRow = viewRow;
        }
        scrollY = viewCol * tileWidth - x;
        scrollX = viewRow * tileHeight - y;
        GameState.cameraX = x;
        GameState.cameraY = y;
    }

    /**
     * The view is the screen in whole cells plus two, which covers partly shown cells at each
     * edge; a 240 by 320 screen gives 12 by 15 cells.
     */
    static void resize() {
        viewWidthTiles = (GameState.screenWidth / tileWidth + 2);
        viewHeightTiles = (GameState.screenHeight / tileHeight + 2);

        initBuffer();
    }

    /**
     * Centres the camera on the actor's pixel position, clamped to the map, then has the actor
     * refresh its offsets. The second clamp to zero covers maps smaller than the screen, where the
     * upper bound is negative: a 200-pixel map on a 240-pixel screen first gives -40, then 0.
     */
    static void centerOn(Actor c) {
        int cx = c.pixelX - (GameState.screenWidth >> 1);
        int cy = c.pixelY - (GameState.screenHeight >> 1);
        if (cx < 0) {
            cx = 0;
        } else if (cx > mapPixelWidth - GameState.screenWidth) {
            cx = mapPixelWidth - GameState.screenWidth;
        }
        if (cy < 0) {
            cy = 0;
        } else if (cy > mapPixelHeight - GameState.screenHeight) {
            cy = mapPixelHeight - GameState.screenHeight;
        }
        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }
        setCamera(cx, cy);

        c.updateOffsets();
    }

    /**
     * Returns view and camera state to their defaults, leaving the tile data and the buffer image
     * as they are. With lastCol and lastRow back at -127, the next setCamera goes through
     * redrawAll and repaints the whole buffer.
     */
    static void reset() {
        lastCol = -127;
        lastRow = -127;
        viewCol = 0;
        viewRow = 0;
        mapCols = 0;
        mapRows = 0;
        viewWidthTiles = 8;
        viewHeightTiles = 8;
        bufferWidth = 0;
        bufferHeight = 0;
        bufferOffX = 0;
        bufferOffY = 0;
        GameState.cameraX = 0;
        GameState.cameraY = 0;
        scrollY = 0;
        scrollX = 0;
    }

    static {
        // halfTile is computed after tileWidth is set, so it comes out as 12.
        tileWidth = 24;
        tileHeight = 24;
        halfTile = tileWidth >> 1;
        tileImages = null;
        imageSheets = (Image[][]) null;
        viewWidthTiles = 8;
        viewHeightTiles = 8;
        mapPixelWidth = 0;
        mapPixelHeight = 0;
        mapReader = null;
        scrolling = false;
        scrollStep = 0;
        quakeOffsets = new byte[]{-5, 0, 5, 0, -4, 0, 4, 0, 3, 0, -3, 0, -2, 0, 2, 0, 1, 0, -1};
        flashing = false;
        showOverlay = false;
        flashIndex = 0;
        flashColorA = new int[]{16777215, 0, 16777215, 0, 16777215, 0};
        flashColorB = new int[]{16711680, 0, 16711680, 0, 16711680, 0};
        flashColorC = new int[]{16711680, 16777215, 16711680, 16777215, 16711680, 16777215};
        blankColors = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        curtainOpen = false;
        curtainHeight = 0;
        tileStates = null;

        moveSpeed = 4;
        backBuffer = null;
        // Same -127 start as reset, so the first setCamera redraws the whole buffer.
        lastCol = -127;
        lastRow = -127;
    }
}
