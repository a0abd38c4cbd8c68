/*
 * Finds a shortest four-way route over a grid of passable cells by breadth-first search and
 * returns it as a Vector of IntTriple pixel positions, 16 pixels per cell.
 */
import java.util.Vector;

public final class PathFinder {
    private int[][] passable;
    private int cols;
    private int rows;

    public PathFinder(int[][] passable, int cols, int rows) {
        this.passable = passable;
        this.cols = cols;
        this.rows = rows;
    }

    public final Vector findPath(int startRow, int startCol, int endRow, int endCol) {
        // Null for an out-of-range end point or an impassable goal; the start cell itself is not
        // checked for passability.
        if (startRow < 0 || startRow >= rows || startCol < 0 || startCol >= cols
                || endRow < 0 || endRow >= rows || endCol < 0 || endCol >= cols
                || passable[endRow][endCol] == 0) {
            return null;
        }
        int start = startRow * cols + startCol;
        int goal = endRow * cols + endCol;
        Vector path = new Vector();
        if (start == goal) {
            return path;
        }
        // Cells are numbered row * cols + col; prev holds each reached cell's predecessor, -1 for
        // unreached, and the start points to itself.
        int[] prev = new int[rows * cols];
        for (int i = 0; i < prev.length; i++) {
            prev[i] = -1;
        }
        // Each cell is queued at most once, so rows * cols slots suffice.
        int[] queue = new int[rows * cols];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        prev[start] = start;
        while (head < tail && prev[goal] == -1) {
            int cell = queue[head++];
            int row = cell / cols;
            int col = cell % cols;
            for (int d = 0; d < 4; d++) {
                int r = row + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int c = col + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (r >= 0 && r < rows && c >= 0 && c < cols && passable[r][c] != 0) {
                    int next = r * cols + c;
                    if (prev[next] == -1) {
                        prev[next] = cell;
                        queue[tail++] = next;
                    }
                }
            }
        }
        if (prev[goal] == -1) {
            return null;
        }
        // Walks back from the goal, inserting at the front so the path runs from the first step
        // after the start to the goal; with cols 20, cell 45 becomes (80, 32, 0).
        for (int cell = goal; cell != start; cell = prev[cell]) {
            path.insertElementAt(new IntTriple((cell % cols) * 16, (cell / cols) * 16, 0), 0);
        }
        return path;
    }
}
