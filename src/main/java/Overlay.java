/*
 * Builds a popup layer from a server message and drives it as a layer in the session's list. A
 * message with a "<menu" header becomes a selectable list: parenthesised header fields set a
 * background skin and soft-key commands, and the body after the header splits on '|' into a title
 * and "[command]label" options. Any other message becomes a wrapped text window. handleAction and
 * handlePointer remove the layer from session.messages and pass the chosen command to
 * ChatApp.showScreen, while paint and the pointer hit test share one centred row geometry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A popup layer: a menu from "<menu(...)>title|[command]label|..." or a text window.
 */
public final class Overlay implements BattleCallback {
    public String title;
    public String[] commands;
    public TextLayout[] options;
    /** The text window's lines; null for a menu. */
    public TextPanel text;
    /** {leftCommand, leftLabel, rightCommand, rightLabel} from a (c:...) field. */
    public String[] softKeys;
    public String skin;
    public int selected;

    public Overlay(String message) {
        // end is -1 without a header, so substring(end + 1) keeps the whole message as the body.
        int end = message.startsWith("<") ? findNameEnd(message) : -1;
        String body = message.substring(end + 1);
        if (!message.startsWith("<menu")) {
            this.text = new TextPanel(ChatApp.screenWidth - 30, ChatApp.screenHeight);
            // parseText returns where the next line starts, wrapping at the screen width less 30.
            for (int pos = 0; pos < body.length(); ) {
                TextLayout line = new TextLayout();
                pos = line.parseText(body, pos, ChatApp.screenWidth - 30, '0', '0');
                this.text.appendLine(line);
            }
            return;
        }
        // Walks each '(' field before the header's '>': the next k is just past a ')', which is
        // the next '(' or the '>' that ends the loop.
        for (int k = message.indexOf('('); k > 0 && k < end; k = message.indexOf(')', k) + 1) {
            String field = message.substring(k + 1, message.indexOf(')', k));
            if (field.startsWith("tou:")) {
                this.skin = "tou" + field.substring(4);
            } else if (field.startsWith("c:")) {
                int bar = field.indexOf("|[");
                // "c:[ok]Go|[back]Back" splits at "|[" into "[ok]Go" and "[back]Back", giving {ok,
                // Go, back, Back}.
                this.softKeys = bar < 0 ? parseInfo(field.substring(2), "") : parseInfo(field.substring(2, bar), field.substring(bar + 1));
            }
        }
        String[] parts = GraphicsUtil.split(body, "|");
        this.title = parts[0];
        this.commands = new String[parts.length - 1];
        this.options = new TextLayout[parts.length - 1];
        for (int i = 0; i < this.options.length; i++) {
            String[] option = parseInfo(parts[i + 1], "");
            this.commands[i] = option[0];
            this.options[i] = new TextLayout();
            this.options[i].parseText(option[1], 0, 1000, '0', '0');
        }
    }

    /**
     * Splits the halves of a "(c:[cmd]label|[cmd]label)" field into {leftCommand, leftLabel,
     * rightCommand, rightLabel}; [2] is "" when the right half is absent.
     */
    public static String[] parseInfo(String left, String right) {
        String[] result = new String[4];
        splitOption(left, result, 0);
        splitOption(right, result, 2);
        if (result[2] == null) {
            result[2] = "";
        }
        return result;
    }

    /**
     * An empty option leaves both slots null; without a leading '[' and a closing ']' the command
     * is "" and the whole option is the label.
     */
    private static void splitOption(String option, String[] result, int index) {
        if (option.length() > 0) {
            int close = option.startsWith("[") ? option.indexOf(']') : -1;
            result[index] = close < 0 ? "" : option.substring(1, close);
            result[index + 1] = option.substring(close + 1);
        }
    }

    /**
     * The index of the '>' that ends a "<tag(...)...>" header; a '>' inside the brackets does not
     * count. -1 when there is none.
     */
    public static int findNameEnd(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i;
            }
        }
        return -1;
    }

    public final int handleAction(int key) {
        int action = ChatApp.mapKey(key);
        // Any key closes a text window; key -7 closes a menu and, when a (c:...) field was given,
        // passes its right command to showScreen.
        if (this.text != null || key == -7) {
            ChatApp.session.messages.removeElement(this);
            if (this.text == null && this.softKeys != null) {
                ChatApp.showScreen(this.softKeys[2]);
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // Adding length - 1 steps back one with wrap: three options at 0 go UP to 2; the max
            // avoids a modulus of zero on an empty menu.
            this.selected = (this.selected + (action == Canvas.UP ? this.options.length - 1 : 1)) % Math.max(this.options.length, 1);
        } else if ((action == Canvas.FIRE || key == -6) && this.options.length > 0) {
            ChatApp.session.messages.removeElement(this);
            ChatApp.showScreen(this.commands[this.selected]);
        }
        return 0;
    }

    public final int[] handlePointer(int[] point) {
        if (point == null || ChatApp.isCovered(this)) {
            return null;
        }
        if (this.text != null || ChatApp.isLeftSoftKeyHit(point)) {
            handleAction(-6);
        } else if (ChatApp.isRightSoftKeyHit(point)) {
            handleAction(-7);
        } else {
            // Rows start below the title row at top + 6, as in paint; with rowHeight 16 and top
            // 122, y 160 gives row 1. The check that follows keeps taps just above the first row,
            // which the division would round to 0, from choosing it.
            int row = (point[1] - top() - rowHeight() - 6) / rowHeight();
            if (point[1] > top() + rowHeight() + 6 && row < this.options.length) {
                // A tap on the selected row confirms it; a tap on another row only selects it.
                if (row == this.selected) {
                    handleAction(-6);
                } else {
                    this.selected = row;
                }
            }
        }
        return null;
    }

    public final byte processMessages(Vector messages) {
        return 0;
    }

    private static int rowHeight() {
        return ChatApp.lineHeight + 4;
    }

    private int height() {
        // A menu is its options plus the title row, with 12 pixels of padding.
        return this.text != null ? this.text.totalHeight + 12 : (this.options.length + 1) * rowHeight() + 12;
    }

    private int top() {
        return (ChatApp.screenHeight - height()) / 2;
    }

    public final void paint(Graphics g) {
        int w = ChatApp.screenWidth;
        g.setClip(0, 0, w, ChatApp.screenHeight);
        if (this.skin != null) {
            ChatApp.drawNamedImage(g, this.skin, 0, 0, w, ChatApp.screenHeight);
        }
        int y = top();
        g.setColor(0x201810);
        g.fillRect(6, y, w - 12, height());
        ChatApp.ui.drawBox(g, 5, y, w - 10, height());
        // A text window shows only its lines: no title, rows or buttons.
        if (this.text != null) {
            this.text.paintLines(g, 15, y + 6);
            return;
        }
        g.setColor(0xffd200);
        g.drawString(this.title, w / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.options.length; i++) {
            int rowY = y + 6 + (i + 1) * rowHeight();
            if (i == this.selected) {
                g.setColor(0x217b9c);
                g.fillRect(12, rowY, w - 24, rowHeight());
            }
            this.options[i].draw(g, 0xffffff, 20, rowY + 1, false);
        }
        ChatApp.ui.drawButtons(g, this.softKeys != null ? this.softKeys[1] : "\u786e\u5b9a", this.softKeys != null ? this.softKeys[3] : "\u53d6\u6d88", false);
    }
}
