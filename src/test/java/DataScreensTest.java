import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The card, soul and star screens, each opened from the stand-in's main menu and worked by keys and taps. */
public class DataScreensTest {
    /** One start for all tests: each test leaves the map with no layer open. */
    private static ChatApp app;

    /** Starts once, opens the main menu, picks the option `downs` below the first and waits for the screen. */
    private Object open(int downs, Class screen) throws Exception {
        // The app and its server are shared by every test in this class. Emulator.start replaces
        // Emulator.server, so it is called only on the first open.
        if (app == null) {
            app = Emulator.start();
            Emulator.run(40);
        }
        // The first key opens the main menu. The down keys are sent only once that overlay is on
        // top, or they would go to the map.
        Emulator.key(app, -6, 0);
        waitForOverlay();
        for (int i = 0; i < downs; i++) {
            Emulator.key(app, -2, 0);
        }
        Emulator.key(app, -5, 0);
        // Fails the test if the screen is not on top within 100 frames.
        return waitForTop(screen);
    }

    /** Waits for a menu or text window from the stand-in. */
    private static void waitForOverlay() throws Exception {
        waitForTop(Overlay.class);
    }

    /** Waits for a layer of this class on top and returns it. */
    private static Object waitForTop(Class screen) throws Exception {
        // Gives up after 100 frames of at least 10 ms each. The assert below then fails the test
        // instead of hanging it.
        for (int i = 0; i < 100 && !screen.isInstance(top()); i++) {
            Emulator.run(1);
        }
        assertTrue(screen.isInstance(top()));
        return top();
    }

    private static Object top() {
        // The top layer is the last element of session.messages. Null when none is open, and
        // isInstance(null) is false.
        return ChatApp.session.messages.isEmpty() ? null : ChatApp.session.messages.lastElement();
    }

    private static int get(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    private static void tap(int x, int y) throws Exception {
        // One frame runs between press and release, and none after the release.
        app.canvas.pointerPressed(x, y);
        Emulator.run(1);
        app.canvas.pointerReleased(x, y);
    }

    /** Waits for the stand-in to receive a command. */
    private static void waitFor(String command) throws Exception {
        // received is filled by the server's reader thread, so frames are run until the command
        // shows up.
        for (int i = 0; i < 100 && !Emulator.server.received.contains(command); i++) {
            Emulator.run(1);
        }
        assertTrue(command, Emulator.server.received.contains(command));
    }

    @Test
    public void cardMenuMovesByKeysAndTapsAndCloses() throws Exception {
        CardMenu card = (CardMenu) open(0, CardMenu.class);
        assertEquals("切换", card.softKeys[1]);
        Emulator.key(app, -4, 1);
        assertEquals(1, get(card, "tabCursor"));
        Emulator.key(app, -3, 1);
        Emulator.key(app, -2, 1);
        assertEquals(1, get(card, "selectedCard"));
        // the bar's lower end moves down, its top end up
        int bottom = get(card, "contentY") + get(card, "visibleCards") * CardMenu.cardHeight;
        // The x is 8 pixels in from the right edge, where the bar is tapped. The y is just below
        // the last visible card.
        tap(ChatApp.screenWidth - 8, bottom);
        assertEquals(2, get(card, "selectedCard"));
        tap(ChatApp.screenWidth - 8, get(card, "contentY") + 1);
        assertEquals(1, get(card, "selectedCard"));
        // Tab slot i starts at x 94 + i * (slotWidth + 1), so + 3 lands inside slot 2. With
        // slotWidth 30 that is 156 + 3 = 159.
        tap(94 + 2 * (get(card, "slotWidth") + 1) + 3, card.tabBarY + 5);
        assertEquals(2, get(card, "tabCursor"));
        // the right arrow's first column picks no tab past the strip
        tap(94 + get(card, "visibleTabs") * (get(card, "slotWidth") + 1), card.tabBarY + 5);
        assertTrue(get(card, "tabCursor") < get(card, "visibleTabs"));
        // Closing is checked to send no command: the count must not change.
        int sent = Emulator.server.received.size();
        Emulator.key(app, -7, 1);
        assertFalse(ChatApp.session.messages.contains(card));
        assertEquals(sent, Emulator.server.received.size());
    }

    @Test
    public void cardTabsWrapBothWaysAndTheListKeepsToItsGroup() throws Exception {
        CardMenu card = (CardMenu) open(0, CardMenu.class);
        int tabs = get(card, "visibleTabs");
        Emulator.key(app, -3, 1);
        // Left from the first of the five tabs wraps to the last. With 3 visible tabs that is
        // cursor 2 at firstTab 2, and 2 + 2 = 4.
        assertEquals(tabs - 1, get(card, "tabCursor"));
        assertEquals(5 - tabs, get(card, "firstTab"));
        Emulator.key(app, -6, 1);
        // Cursor plus first visible tab is the absolute tab, here back at 0.
        assertEquals(0, get(card, "tabCursor") + get(card, "firstTab"));
        int first = get(card, "groupStart");
        Emulator.key(app, -1, 1);
        assertEquals(first, get(card, "cardStart") + get(card, "selectedCard"));
        // Twenty downs go past the group's end. The selection must stop at lastCard with the list
        // scrolled, not run into the next group.
        for (int i = 0; i < 20; i++) {
            Emulator.key(app, -2, 0);
        }
        assertEquals(get(card, "lastCard"), get(card, "cardStart") + get(card, "selectedCard"));
        assertTrue(get(card, "cardStart") > first);
        // Closes the screen so the next test starts with no layer open.
        Emulator.key(app, -7, 1);
    }

    @Test
    public void soulPickWrapsSendsThePickedSlotAndCancels() throws Exception {
        SoulPickScreen soul = (SoulPickScreen) open(1, SoulPickScreen.class);
        // From "(l:0123450123,1001000010)": digit 5 of the types is 5, and flag 8 of the equipped
        // list is 1.
        assertEquals(5, soul.soulTypes[5]);
        assertEquals(1, soul.soulEquipped[8]);
        // Left from slot 0 wraps to slot 9, the last of ten.
        Emulator.key(app, -3, 1);
        assertEquals(9, soul.selectedIndex);
        Emulator.key(app, -6, 1);
        waitFor("soulpick 9");
        // The server answers with a message window, which the next key dismisses.
        waitForOverlay();
        Emulator.key(app, -5, 1);
        Emulator.key(app, -4, 1);
        assertEquals(0, soul.selectedIndex);
        int nameHeight = ChatApp.loadImage("nameback1").getHeight();
        // The slot row sits below the nameback1 picture, so the tap's y follows that image's
        // height.
        tap(75, 195 + nameHeight);
        assertEquals(5, soul.selectedIndex);
        // The bottom right corner is the right button.
        tap(ChatApp.screenWidth - 10, ChatApp.screenHeight - 5);
        waitFor("soulcancel");
        assertFalse(ChatApp.session.messages.contains(soul));
        waitForOverlay();
        Emulator.key(app, -5, 1);
    }

    @Test
    public void starScreenShowsItsTitleAndRunsEachButton() throws Exception {
        StarScreen star = (StarScreen) open(2, StarScreen.class);
        // Index 0 holds the left button's command; index 3 below holds the right button's label.
        assertEquals("starok", star.buttonLabels[0]);
        assertEquals(1, get(star, "layoutMode"));
        // the title line (y 88 at height 320) is painted in white (its font is smoothed)
        Field f = ChatApp.class.getDeclaredField("frameImage");
        f.setAccessible(true);
        int[] rgb = new int[40 * 12];
        ((Image) f.get(null)).getRGB(rgb, 0, 40, 100, 90, 40, 12);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The mask keeps the top two bits of each channel, so a pixel counts only when every
            // channel is 192 or more. That is why smoothed edges of the title do not count.
            white += (rgb[i] & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
        }
        assertTrue(white > 5);
        Emulator.key(app, -2, 1);
        // A move key leaves the screen open.
        assertTrue(StarScreen.active);
        Emulator.key(app, -6, 1);
        waitFor("starok");
        assertFalse(ChatApp.session.messages.contains(star));
        assertFalse(StarScreen.active);
        waitForOverlay();
        Emulator.key(app, -5, 1);
        // Reopened on the same app, because the first screen closed itself.
        star = (StarScreen) open(2, StarScreen.class);
        tap(ChatApp.screenWidth - 10, ChatApp.screenHeight - 5);
        waitFor("starback");
        assertFalse(ChatApp.session.messages.contains(star));
        waitForOverlay();
        Emulator.key(app, -5, 1);
        // a right button with no command of its own, and no buttons at all: the screen opens and closes
        star = star("<starbox(c:[starok]开启|离开)(title:星盒)>{S\035形象:301}");
        assertEquals("离开", star.buttonLabels[3]);
        Emulator.key(app, -7, 1);
        assertFalse(ChatApp.session.messages.contains(star));
        star = star("<starbox(title:星盒)>{S\035形象:301}");
        Emulator.key(app, -6, 1);
        assertFalse(ChatApp.session.messages.contains(star));
    }

    /** Has the stand-in send a star screen and waits for it. */
    private static StarScreen star(String message) throws Exception {
        Emulator.server.sendText(message);
        return (StarScreen) waitForTop(StarScreen.class);
    }
}
