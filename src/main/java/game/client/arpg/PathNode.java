/*
 * A search cell for grid path finding, whose fCost is fixed at construction as gCost + hCost.
 */
package game.client.arpg;

final class PathNode {
    int col, row, gCost, hCost, fCost;
    PathNode parent;

    PathNode(int col, int row, int gCost, int hCost) {
        this.col = col; this.row = row; this.gCost = gCost; this.hCost = hCost;
        this.fCost = gCost + hCost;
    }
}
