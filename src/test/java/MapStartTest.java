import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapStartTest {

    @Test
    public void opensTheStandInsMapWithThePlayerAndWalks() throws Exception {
        ChatApp app = Emulator.start();
        // a tap while the map still loads, before the player is there, is passed over
        app.canvas.pointerPressed(100, 100);
        app.canvas.pointerReleased(100, 100);
        Emulator.run(40);
        // The town.mp switch makes the client ask for the map as town.sj.
        assertTrue(Emulator.server.received.contains("#map 60 town.sj"));
        assertEquals("hero", ChatApp.chatName);
        assertSame(ChatApp.encounter, ChatApp.baseScreen);
        assertEquals(20, ChatApp.encounter.mapCols);
        assertNotNull(ChatApp.encounter.tileData);
        Actor player = EncounterLoader.player;
        assertNotNull(player);
        assertEquals(1, player.id);
        // The spawn packet holds four actors: the player, the Elder, the Guard and the Girl.
        assertEquals(4, ChatApp.encounter.actors.size());
        assertEquals(5, player.cellX);
        assertEquals(10, player.cellY);
        assertTrue(!ChatApp.ui.transition.redraw || ChatApp.ui.transition.phase != 1);

        // One key step moves the player one cell, from column 5 to 6.
        Emulator.key(app, -4, 6);
        assertEquals(6, player.cellX);
        assertEquals(10, player.cellY);

        // an id with a colour nibble of 8 or more, and a flower anchored on no actor here
        Emulator.server.sendPacket(new GameServer.Packet(4).actor("Red", 2, 0, 0x9007, 3, 3));
        Emulator.server.sendText("<r>flower 300,3,3,0,3,999");
        Emulator.run(5);
        Actor red = null;
        for (int i = 0; i < ChatApp.encounter.actors.size(); i++) {
            Actor actor = (Actor)ChatApp.encounter.actors.elementAt(i);
            // Keeps the last actor named Red. If none arrives, red.id below throws.
            red = "Red".equals(actor.name) ? actor : red;
        }
        // 0x9007 must give id 7, so the high nibble 9 is not part of the id.
        assertEquals(7, red.id);
        assertEquals(0xffff00, red.color);
        // a map kept for another name is not taken for the town, which comes from the loader unasked
        byte[] other = (byte[])((byte[])ChatApp.mapLoader.load("town.sj", ChatApp.frameCount)).clone();
        other[19] = 23;
        Emulator.server.sendMap("old.sj", other);
        Emulator.run(3);
        Emulator.server.sendMapSwitch("town.mp");
        Emulator.run(10);
        // The copy differs from the town only in byte 19. The rows staying 24 shows the map kept
        // as old.sj was not used.
        assertEquals(24, ChatApp.encounter.mapRows);
        // town.sj was asked for only once; the switch after it was served without a request.
        assertEquals(Emulator.server.received.indexOf("#map 60 town.sj"), Emulator.server.received.lastIndexOf("#map 60 town.sj"));
        // a sprite sheet of 128 regions or more
        byte[] png = ChatApp.readResource("/arrow.png");
        byte[] sheet = new byte[3 + 128 * 4 + 1 + png.length];
        // 128 is -128 as a signed byte. 512 regions (128 × 4) show the count is read unsigned.
        sheet[2] = (byte)128;
        System.arraycopy(png, 0, sheet, sheet.length - png.length, png.length);
        assertEquals(128 * 4, new SpriteSheet(0, sheet).regions.length);
    }
}
