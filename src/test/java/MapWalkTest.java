import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class MapWalkTest {

    /** Puts the player on a cell the way the stand-in moves actors (packet type 7). */
    private static void place(int col, int row) throws Exception {
        // The fields are actor id 1 (the player), column, row and three zeros, where the server's
        // own type 7 packets put a facing in the last field.
        Emulator.server.sendPacket(new GameServer.Packet(7).varInt(1).varInt(col).varInt(row).varInt(0).varInt(0).varInt(0));
        Emulator.run(3);
    }

    @Test
    public void tapWalksAlongThePathAndWalkingIntoTheElderTalks() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        Actor player = EncounterLoader.player;
        // This is the centre of cell (10,12) with 16-pixel cells: x 168, y 200.
        app.canvas.pointerPressed(10 * 16 + 8, 12 * 16 + 8);
        app.canvas.pointerReleased(10 * 16 + 8, 12 * 16 + 8);
        Vector cells = new Vector();
        for (int i = 0; i < 40; i++) {
            Emulator.run(1);
            String cell = player.cellX + "," + player.cellY;
            if (!cells.contains(cell)) {
                cells.addElement(cell);
            }
        }
        assertEquals("10,12", cells.lastElement());
        // From (5,10) to (10,12) is 5 columns and 2 rows, so a shortest walk visits 1 + 5 + 2 = 8
        // distinct cells.
        assertEquals(1 + 5 + 2, cells.size());

        // Four ups go from (10,12) to (10,8), key 52 (the 4 digit) goes to (9,8), and left then
        // runs into the Elder on (8,8), which sends the talk command instead of moving.
        for (int i = 0; i < 4; i++) {
            Emulator.key(app, -1, 3);
        }
        Emulator.key(app, 52, 3);
        Emulator.key(app, -3, 6);
        assertEquals(9, player.cellX);
        assertEquals(8, player.cellY);
        assertTrue(Emulator.server.received.contains("o 1 1001"));
        assertEquals("Elder", ((Overlay)ChatApp.session.messages.lastElement()).title);
        assertFalse(ChatApp.busy);
    }

    @Test
    public void movesStopAtWallsAndExitsSendTheirCodeOnlyInTheirDirection() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        Actor player = EncounterLoader.player;
        place(1, 10);
        Emulator.key(app, -3, 4);
        assertEquals(1, player.cellX);

        // The door at (6,6) works only upwards: going down from (6,5) is just blocked, while going
        // up from (6,7) sends 5002 and the player stays where it is.
        place(6, 5);
        Emulator.key(app, -2, 4);
        assertEquals(5, player.cellY);
        place(6, 7);
        Emulator.key(app, -1, 6);
        assertEquals(7, player.cellY);
        assertEquals("t l 5002", Emulator.server.received.lastElement());
        assertFalse(ChatApp.busy);
        Emulator.key(app, -5, 1);

        // After code 2001 the server switches the map and spawns the player at (10,21), so the row
        // is read from EncounterLoader.player again.
        place(10, 2);
        Emulator.key(app, -1, 10);
        assertEquals("t l 2001", Emulator.server.received.lastElement());
        assertEquals(10, player.cellX);
        assertEquals(21, EncounterLoader.player.cellY);
    }

    @Test
    public void theStoryRunsToItsEndTag() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        Emulator.key(app, -6, 3);
        for (int i = 0; i < 4; i++) {
            Emulator.key(app, -2, 1);
        }
        Emulator.key(app, -5, 10);
        assertTrue(ChatApp.inStory);
        // The story's spawn of actor 801 makes five actors, and its remove line brings the count
        // back to four.
        assertEquals(5, ChatApp.encounter.actors.size());
        Emulator.run(100);
        assertEquals("storyend elder", Emulator.server.received.lastElement());
        assertFalse(ChatApp.inStory);
        assertFalse(ChatApp.busy);
        assertEquals(4, ChatApp.encounter.actors.size());
        // the snap back to the player moved the camera on both axes: the view is redrawn whole
        EncounterLoader map = ChatApp.encounter;
        int[] cached = view();
        // renderMap is private and is called by reflection at the current scroll; the cached view
        // must match this fresh render.
        Method render = EncounterLoader.class.getDeclaredMethod("renderMap", new Class[] {int.class, int.class});
        render.setAccessible(true);
        render.invoke(map, new Object[] {new Integer(map.scrollX), new Integer(map.scrollY)});
        assertArrayEquals(view(), cached);
    }

    private static int[] view() {
        int[] rgb = new int[EncounterLoader.viewWidth * EncounterLoader.viewHeight];
        EncounterLoader.backBuffer.getRGB(rgb, 0, EncounterLoader.viewWidth, ChatApp.encounter.mapOffsetX, ChatApp.encounter.mapOffsetY,
                EncounterLoader.viewWidth, EncounterLoader.viewHeight);
        return rgb;
    }

    @Test
    public void pathFinderGoesRoundWallsAndGivesNullWhenShutIn() {
        // Expected: six 16-pixel entries from (0,16) to (32,32); closing grid[0][1] too leaves no
        // route, and a last pair naming zero cell (1,1) also gives null.
        int[][] grid = {{1, 1, 1}, {1, 0, 1}, {1, 0, 1}};
        Vector path = new PathFinder(grid, 3, 3).findPath(2, 0, 2, 2);
        assertEquals(6, path.size());
        IntTriple last = (IntTriple)path.lastElement();
        assertEquals(2 * 16, last.first);
        assertEquals(2 * 16, last.second);
        IntTriple first = (IntTriple)path.firstElement();
        assertEquals(0, first.first);
        assertEquals(16, first.second);
        grid[0][1] = 0;
        assertNull(new PathFinder(grid, 3, 3).findPath(2, 0, 2, 2));
        assertNull(new PathFinder(grid, 3, 3).findPath(0, 0, 1, 1));
    }
}
