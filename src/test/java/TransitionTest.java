import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TransitionTest {

    /** Runs frames until the transition has painted the first frame of one of the phases from..to. */
    private static TransitionView until(int from, int to) throws Exception {
        TransitionView t = ChatApp.ui.transition;
        // Gives up after 50 frames; the assert then names the phases waited for.
        for (int i = 0; i < 50 && !(t.redraw && t.phase >= from && t.phase <= to); i++) {
            Emulator.run(1);
        }
        assertTrue("phase " + from + " to " + to, t.redraw && t.phase >= from && t.phase <= to);
        return t;
    }

    /** The frames painted after that until the phase ends itself. */
    private static int framesToEnd(TransitionView t) throws Exception {
        int n = 0;
        // Stops at 40, so a phase that never ends shows as 40.
        for (; t.redraw && n < 40; n++) {
            Emulator.run(1);
        }
        return n;
    }

    @Test
    public void loadingScreenFadeFlashAndBlindsRunOnTheLoop() throws Exception {
        Emulator.start();
        Emulator.run(30);
        // Clears the opening's windows so they do not hold the story back.
        ChatApp.session.messages.removeAllElements();
        // a story teleport ("a"), then a wait that holds the story's end off
        Emulator.server.sendText("<a>a 7");
        Emulator.server.sendText("<a>w 60");
        TransitionView t = until(1, 1);
        Emulator.run(6);
        assertEquals(1, t.phase);
        assertTrue(Emulator.server.received.contains("~t l 7"));
        assertNotNull(t.frameData);
        // The three tips of the "<tips>" line, split by '|'.
        assertEquals(3, ChatApp.session.tipTexts.size());
        String tip = t.tipPanel.firstLine.encodedText;
        // Whichever tip is shown must be one of the three.
        assertTrue(tip, tip.indexOf("按#键") >= 0 || tip.indexOf("方向键") >= 0 || tip.indexOf("按左软键") >= 0);
        // The wait keeps the loading bar moving, with delay strictly between 0 and 60.
        assertTrue("bar moves", ChatApp.delay > 0 && ChatApp.delay < 60);

        // the map arrives: fade in (black, tou7, tou5, tou3)
        Emulator.server.sendMapSwitch("town.mp");
        assertEquals(4, framesToEnd(until(0, 0)));
        // a map change while idle: the flash (steps 6 to 13)
        Emulator.server.sendMapSwitch("town.mp");
        assertEquals(8, framesToEnd(until(5, 5)));
        Emulator.run(60);
        // into a battle: the blinds close and open over steps 0 to 19
        Emulator.server.sendText("<r>combat 1");
        assertEquals(20, framesToEnd(until(2, 4)));
        // phase 4 is wholly shut at step 10, where its strips start to open
        Image screen = Image.createImage(240, 320);
        // Painted on a fresh 240 × 320 image apart from the loop.
        t.startTransition(4, 10);
        t.paint(screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            // Only RGB is compared; alpha is masked off.
            assertEquals(0, rgb[i] & 0xffffff);
        }
    }
}
