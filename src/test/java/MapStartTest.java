import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapStartTest {

    @Test
    public void opensTheStandInsMapWithThePlayerAndWalks() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        assertTrue(Emulator.server.received.contains("#map 60 town.sj"));
        assertEquals("hero", ChatApp.chatName);
        assertSame(ChatApp.encounter, ChatApp.baseScreen);
        assertEquals(20, ChatApp.encounter.mapCols);
        assertNotNull(ChatApp.encounter.tileData);
        Actor player = EncounterLoader.player;
        assertNotNull(player);
        assertEquals(1, player.id);
        assertEquals(4, ChatApp.encounter.actors.size());
        assertEquals(5, player.cellX);
        assertEquals(10, player.cellY);
        assertTrue(!ChatApp.ui.transition.redraw || ChatApp.ui.transition.phase != 1);

        Emulator.key(app, -4, 6);
        assertEquals(6, player.cellX);
        assertEquals(10, player.cellY);
    }
}
