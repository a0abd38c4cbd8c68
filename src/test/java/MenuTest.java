/*
 * Opens the main menu with the left soft key, moves through it with wrap-around and closes it with
 * the right soft key. It then reopens the menu and chooses a row by tapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theMainMenuMovesSendsItsChoiceAndClosesOnTheRightSoftKey() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        Emulator.key(app, -6, 5);
        assertEquals("\0341", Emulator.server.received.lastElement());
        Overlay menu = (Overlay)ChatApp.session.messages.lastElement();
        assertEquals("菜单", menu.title);
        assertEquals("返回", menu.softKeys[3]);
        Emulator.key(app, -1, 1);
        Emulator.key(app, -2, 1);
        Emulator.key(app, -2, 1);
        // Up wraps from the first of six options to the last, and the two downs then give 0 and 1.
        assertEquals(1, menu.selected);
        Emulator.key(app, -7, 3);
        assertFalse(ChatApp.session.messages.contains(menu));
        assertEquals("\0341", Emulator.server.received.lastElement());

        Emulator.key(app, -6, 5);
        menu = (Overlay)ChatApp.session.messages.lastElement();
        int row = ChatApp.lineHeight + 4;
        // The seven rows (title and six options) plus 12 pixels are centred; 6 pixels in, three
        // rows down and half a row lands on the star row.
        int y = (ChatApp.screenHeight - 7 * row - 12) / 2 + 6 + 3 * row + row / 2;
        for (int i = 0; i < 2; i++) {
            app.canvas.pointerPressed(60, y);
            app.canvas.pointerReleased(60, y);
            Emulator.run(3);
        }
        assertEquals("star", Emulator.server.received.lastElement());
        assertFalse(ChatApp.session.messages.contains(menu));
    }
}
