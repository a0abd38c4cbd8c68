import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChannelTest {

    /** Types a line into the open TextBox and presses its OK, as the player does. */
    private static void type(ChatApp app, String line) throws Exception {
        Field box = ChatApp.class.getDeclaredField("textBox");
        Field ok = ChatApp.class.getDeclaredField("ok");
        box.setAccessible(true);
        ok.setAccessible(true);
        ((TextBox)box.get(app)).setString(line);
        app.commandAction((Command)ok.get(app), (TextBox)box.get(app));
        Emulator.run(5);
    }

    private static String text(ChannelMenu channels, int channel, int index) {
        return ((TextPanel)channels.messageLists[channel].elementAt(index)).firstLine.encodedText;
    }

    private static List options() {
        return Arrays.asList(((Overlay)ChatApp.session.messages.lastElement()).commands);
    }

    @Test
    public void linesLandInTheirChannelsAndTheScreenSpeaksAndActsOnThem() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        ChannelMenu channels = ChatApp.channels;
        // 互动 (0) mirrors the others but 系统 (4); f1 goes to every channel but 系统, as one panel
        assertEquals(3, channels.messageLists[0].size());
        assertEquals(2, channels.messageLists[1].size());
        assertEquals(1, channels.messageLists[3].size());
        assertEquals(1, channels.messageLists[4].size());
        assertSame(channels.messageLists[0].elementAt(2), channels.messageLists[3].elementAt(0));
        // a line on 互动 itself is listed there once
        Emulator.server.sendText("<chat(chnl:10)(name:amy)>6amya：hi");
        Emulator.run(3);
        assertEquals(4, channels.messageLists[0].size());

        Emulator.key(app, 35, 1);
        Emulator.key(app, -4, 1);
        Emulator.key(app, 53, 5);
        assertEquals("\03411", Emulator.server.received.lastElement());
        Emulator.key(app, -5, 1);
        type(app, "hello");
        assertEquals("chat 11 hello", Emulator.server.received.lastElement());
        assertTrue(text(channels, 1, 2).endsWith("hello\t"));

        Emulator.key(app, -1, 1);
        Emulator.key(app, -1, 1);
        Emulator.key(app, -5, 3);
        assertTrue(options().contains("chatgoods check 1001"));
        assertTrue(options().contains("\033<input(@)(x:chatfb 1 bob )>请输入对话内容："));
        Emulator.key(app, 35, 1);
        assertEquals(ChatApp.session.messages.indexOf(channels), ChatApp.session.messages.lastIndexOf(channels));
        Emulator.key(app, -2, 1);
        Emulator.key(app, -5, 3);
        type(app, "hi");
        assertEquals("chatfb 1 bob hi", Emulator.server.received.lastElement());
        assertTrue(text(channels, 3, 1).endsWith("hi\t"));
        Emulator.key(app, -7, 1);
        assertFalse(ChatApp.session.messages.contains(channels));

        // a start whose channels have no lines yet: down, then fire still opens the menu
        app.init();
        ChatApp.messages.addElement("<chnl>互动,10|世界,11");
        Emulator.run(1);
        Emulator.key(app, 35, 1);
        Emulator.key(app, -2, 1);
        Emulator.key(app, -5, 1);
        assertTrue(options().contains("\033channelsSet"));
    }

    @Test
    public void aChannelSwitchIsSentShownAndReadBackAtTheNextStart() throws Exception {
        ChatApp app = Emulator.start();
        Emulator.run(40);
        Emulator.key(app, 35, 1);
        Emulator.key(app, -5, 3);
        for (int i = options().indexOf("\033channelsSet"); i > 0; i--) {
            Emulator.key(app, -2, 1);
        }
        Emulator.key(app, -5, 3);
        assertEquals("\033channelSet1", options().get(0));
        Emulator.key(app, -5, 5);
        assertEquals("channelswitch 10111", Emulator.server.received.lastElement());
        assertNotNull(((Overlay)ChatApp.session.messages.lastElement()).text);

        ChatApp.recordStore.clear();
        app.init();
        ChatApp.connect("localhost:" + Emulator.server.getPort());
        Emulator.run(40);
        assertEquals("10111", ChatApp.recordStore.loadValue("channelopen", 0));
        assertFalse(ChannelMenu.channelEnabled[1]);
        assertEquals(1, ChatApp.channels.messageLists[1].size());
        // a saved state for more channels than the list holds is read as far as the list goes
        app.init();
        ChatApp.recordStore.saveString("channelopen", "100111");
        ChatApp.connect("localhost:" + Emulator.server.getPort());
        Emulator.run(40);
        assertFalse(ChannelMenu.channelEnabled[2]);
        assertTrue(ChannelMenu.channelEnabled[3]);
        ChatApp.recordStore.clear();
        ChatApp.flushStore();
    }

    @Test
    public void textLayoutWrapsAtTheWidthAndCarriesItsEscapes() throws Exception {
        Emulator.start();
        String text = "\0335abcdef\033a{item}\032gh";
        int width = 0;
        for (int i = 2; i < 6; i++) {
            width += ChatApp.font.charWidth(text.charAt(i));
        }
        TextLayout line = new TextLayout();
        int pos = line.parseText(text, 0, width, '9', '9');
        assertEquals("\0339\t\t\0335\tabcd\t", line.encodedText);
        assertEquals('5', TextLayout.currentEscape);
        pos = line.parseText(text, pos, 100, TextLayout.currentEscape, '9');
        assertEquals("\0335\tef\t\0339\t\t\u00014\t\t", line.encodedText);
        assertEquals(ChatApp.font.stringWidth("ef") + 18, line.lineWidth);
        assertEquals(text.length() - 2, pos);
    }
}
