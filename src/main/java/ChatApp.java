/*
 * Runs the client: a loop thread ticks and paints about ten times a second into an off-screen
 * image that the full-screen canvas copies, while a reader thread turns server frames into inbox
 * entries. Each tick moves inbox entries into messages or the map slots, lets the top layer and
 * then the base screen see the messages, swaps the base screen on a -2 result, and routes the rest
 * through handleMessages. It then passes one queued key or tap to the top layer or the base
 * screen. Layers are the entries of session.messages, painted bottom to top over the base screen.
 * startApp runs init before it starts the loop thread, since tick and render use the image,
 * session and canvas that init builds.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: its canvas, the frame loop, the open layers over the base screen, the server
 * connection, the caches and the drawing helpers the screens share.
 */
public final class ChatApp extends MIDlet implements Runnable, CommandListener {
    /**
     * The running instance; run loops only while this is still it, and startApp returns early once
     * it is set, so a resume does not build a second loop.
     */
    public static ChatApp ui;
    /**
     * Fixed frame size; the off-screen image, the skins and the hit areas all use it.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Font font;
    public static int lineHeight;
    /** The frame clock, +1 each frame. */
    public static int frameCount;
    public static java.util.Random random = new java.util.Random();

    /** Inbound messages: String for text, byte[] for binary packets. */
    public static Vector messages = new Vector();
    /**
     * Its messages vector is the layer stack: the last entry is the top layer, which gets keys
     * first.
     */
    public static Session session;
    public static EncounterLoader encounter;
    /**
     * The screen that replaces the map when the base screen returns -2; cleared after the swap.
     */
    public static BattleScreen pendingBattle;
    /** The base screen: the map (encounter) or the battle. */
    public static BattleCallback baseScreen;
    public static ChannelMenu channels;
    public TransitionView transition = new TransitionView();

    /** The Graphics of the frame being painted. */
    public static Graphics screen;
    private static Image frameImage;

    public static boolean busy;
    public static boolean inStory;
    public static boolean mapLoading;
    public static boolean mapPending;
    public static boolean warpEnabled = true;
    public static boolean hideNames;
    public static boolean autoBattle;
    /** Wait counter: 60 when a wait starts, -1 idle. */
    public static int delay = -1;
    public static int hour;
    public static int minute;
    public static int layoutMode;
    public static int shakeX;
    public static int shakeY;
    public static int uiOffsetX;
    public static int uiOffsetY;
    public static Object talkTarget;
    public static String chatName;
    public static int chatCode;
    public static int buttonSize;
    public static int tabLabelWidth;
    /** The point held down and the frames it was held. */
    public static int[] targetImage;
    /**
     * Frames the pointer has been held since the last press; reset on each press.
     */
    public static int tapCount;
    public static Stack inputStack = new Stack();

    public static String cachedMapName;
    public static byte[] cachedMap;
    public static NamedCache colorCache = new NamedCache();
    public static NamedCache imageCache = new NamedCache();
    public static NamedCache textTable = new NamedCache();
    public static NamedCache mapLoader = new NamedCache();
    public static NamedCache skinCache = new NamedCache();
    /** Free memory (bytes) below this is running low: the loop evicts what the caches did not use lately. */
    public static long lowMemory = 200000;
    /**
     * Settings loaded from record 1 in init and written back by flushStore.
     */
    public static Settings recordStore = new Settings();

    public static String[] iconNames = {"gold", "exp", "hp", "mp", "item", "pet", "star", "flag"};
    public static String[] smallEmojiNames = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9"};
    public static String[] emojiNames = {"e0", "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9"};
    public static Image arrowImage;
    public static Image iconImage;
    public static Image selectedCorner;
    public static int[] selectedFrameColors = {0xffffff, 0x4c6a8a, 0x2a3a4a, 0x4c6a8a};

    /**
     * Filled by the reader thread and drained by tick on the loop thread; Vector's methods are
     * synchronized.
     */
    private static final Vector inbox = new Vector();
    /**
     * Keys (Integer) and taps (int[]) from the canvas callbacks; tick takes one of them per frame.
     */
    private static final Vector input = new Vector();
    /**
     * Set by open; until then sendCommand fails on the null lock and only prints "not sent".
     */
    private static DataOutputStream out;
    /**
     * The command prefix of the open text box, sent together with the typed text on OK.
     */
    private static String inputCommand;
    View canvas;
    private TextBox textBox;
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command back = new Command("Back", Command.BACK, 1);

    protected void startApp() {
        if (ui != null) {
            return;
        }
        init();
        Display.getDisplay(this).setCurrent(this.canvas);
        // The server comes from the system property, else from the application property "Server";
        // with neither, connect only prints.
        String server = System.getProperty("server");
        connect(server != null ? server : getAppProperty("Server"));
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Saves the settings on exit.
        flushStore();
    }

    /** Sets up fonts, sizes, caches, the layers and the first screen. */
    public final void init() {
        ui = this;
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        // CardMenu and ChannelMenu read these in their static initialisers
        buttonSize = tabLabelWidth = font.stringWidth("\u83dc\u5355");
        // Every frame is painted into this image; View.paint only copies it.
        frameImage = Image.createImage(screenWidth, screenHeight);
        screen = frameImage.getGraphics();
        screen.setFont(font);
        arrowImage = loadImage("arrow");
        iconImage = loadImage("cursor");
        selectedCorner = loadImage("corner3");
        SoulPickScreen.cornerImage = loadImage("corner1");
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds a count, then that many UTF key/value pairs, the layout that
                // flushStore writes.
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    recordStore.put(in.readUTF(), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // a start begins with no layers and a channel screen whose lists the first <chnl> makes
        session = new Session();
        ChannelMenu.channelEnabled = null;
        channels = new ChannelMenu();
        encounter = new EncounterLoader();
        baseScreen = encounter;
        this.transition.startTimedTransition(1, false);
        this.canvas = new View();
    }

    /** Connects to the server named by the setting "host:port". */
    public static void connect(String server) {
        if (server == null) {
            System.out.println("no server set");
            return;
        }
        try {
            // server is "host:port"; both streams come from the one socket.
            StreamConnection connection = (StreamConnection)Connector.open("socket://" + server);
            open(connection.openInputStream(), connection.openOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends commands to out and reads frames from in on a thread of its own. */
    public static void open(final InputStream in, OutputStream output) {
        out = new DataOutputStream(output);
        // Frames are read on a thread of their own, so the frame loop does not wait on the socket.
        new Thread() {
            public void run() {
                readFrames(new DataInputStream(in));
            }
        }.start();
    }

    /**
     * Reads frames until the stream ends: [kind][2-byte length][body]. Kind 0 is a text message,
     * 1 a binary packet, 2 a map: [name length][name][map bytes].
     */
    public static void readFrames(DataInputStream in) {
        try {
            while (true) {
                int kind = in.readUnsignedByte();
                // The length is an unsigned 16-bit count, so one body holds at most 65535 bytes.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                Object frame = body;
                if (kind == 0) {
                    // Text frames are UTF-8; kind 1 and any other kind stay as byte[].
                    frame = new String(body, "UTF-8");
                } else if (kind == 2) {
                    // Example: a 10-byte body with body[0] = 3 gives a name from bytes 1 to 3 and
                    // a 6-byte map copied from offset 4. The name is decoded with the platform's
                    // default encoding, unlike text frames.
                    int n = body[0] & 255;
                    byte[] map = new byte[body.length - 1 - n];
                    System.arraycopy(body, 1 + n, map, 0, map.length);
                    frame = new Object[] {new String(body, 1, n), map};
                }
                inbox.addElement(frame);
            }
        } catch (Exception e) {
            // End of stream or any read error prints and ends the reader thread.
            System.out.println("connection closed: " + e);
        }
    }

    public static void sendCommand(String command) {
        try {
            synchronized (out) {
                // writeUTF sends a 2-byte length, then the modified UTF-8 bytes; the lock stops
                // commands from different threads from interleaving.
                out.writeUTF(command);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("not sent: " + command);
        }
    }

    /** Keeps a message that a screen may queue again later. */
    public static void sendEvent(String message, char kind) {
        inputStack.push(message);
    }

    public void run() {
        while (ui == this) {
            long start = System.currentTimeMillis();
            try {
                tick();
                render(screen);
            } catch (Throwable e) {
                // A failure in one frame is printed and the loop goes on; the canvas is still
                // repainted with whatever was drawn.
                e.printStackTrace();
            }
            this.canvas.repaint();
            // Aims at 100 ms per frame with at least 10 ms of sleep: 70 ms of work sleeps 30, and
            // 95 ms of work sleeps 10.
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of the game: messages, screens, the wait count, keys and pointer. */
    public static void tick() {
        frameCount++;
        // The clock is read every frame for hour and minute.
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        while (inbox.size() > 0) {
            Object frame = inbox.elementAt(0);
            inbox.removeElementAt(0);
            // Map frames go to the answer slots, which clearCache later files in mapLoader; a
            // second map arriving before that replaces the first.
            if (frame instanceof Object[]) {
                cachedMap = (byte[])((Object[])frame)[1];
                cachedMapName = (String)((Object[])frame)[0];
            } else {
                messages.addElement(frame);
            }
        }
        BattleCallback top = topLayer();
        if (top != null) {
            // The top layer sees the messages first; the base screen then gets the same vector.
            top.processMessages(messages);
        }
        int result = baseScreen.processMessages(messages);
        // -2 swaps the base between the map and pendingBattle, and 0 lets handleMessages take and
        // clear the rest. Any other result leaves messages as the screens left them for the next
        // frame.
        if (result == -2) {
            baseScreen = baseScreen == encounter ? (BattleCallback)pendingBattle : encounter;
            pendingBattle = null;
        } else if (result == 0) {
            handleMessages();
        }
        if (delay > 0) {
            // Counts down to 0 and stops there; it does not reach -1 by itself.
            delay--;
        }
        if (Runtime.getRuntime().freeMemory() < lowMemory) {
            // Covers the five named caches and the actors' animation and sprite caches.
            LruCache[] caches = {imageCache.cache, colorCache.cache, textTable.cache, mapLoader.cache, skinCache.cache, Actor.animations, Actor.sprites};
            for (int i = 0; i < caches.length; i++) {
                caches[i].evictStale(frameCount);
            }
        }
        // Set when a key went to the base screen this frame; otherwise the base gets -1000 at the
        // end, so it gets exactly one handleAction call per frame either way.
        boolean keyToBase = false;
        if (input.size() > 0) {
            Object event = input.elementAt(0);
            input.removeElementAt(0);
            // Fetched again because handleMessages may have opened a layer this frame.
            top = topLayer();
            if (event instanceof int[]) {
                targetImage = (int[])event;
                // A new tap resets the held count and passes the point itself.
                tapCount = 0;
                (top != null ? top : baseScreen).handlePointer(targetImage);
            } else {
                int key = ((Integer)event).intValue();
                // The raw # code opens the channel menu as a layer once channel names have arrived
                // and the menu is not already open.
                if (key == Canvas.KEY_POUND && !session.messages.contains(channels) && ChannelMenu.channelNames != null) {
                    session.messages.addElement(channels);
                } else if (top != null) {
                    top.handleAction(key);
                } else {
                    keyToBase = true;
                    baseScreen.handleAction(key);
                }
            }
        } else if (targetImage != null) {
            // While the pointer is held and no new event arrives, the top layer (or the base) gets
            // null each frame, and tapCount counts those frames.
            tapCount++;
            (topLayer() != null ? topLayer() : baseScreen).handlePointer(null);
        }
        if (!keyToBase) {
            baseScreen.handleAction(-1000);
        }
    }

    /** Paints the base screen, the layers over it and the transition. */
    public static void render(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // the quake: shakeX counts its frames up to shakeY, shaking the base screen meanwhile
        int dx = 0;
        int dy = 0;
        // A negative shakeX means no quake. Example: shakeX 0 and shakeY 10 shake for 10 frames;
        // the offsets run from -3 to 3, since % keeps the sign.
        if (shakeX >= 0 && shakeX < shakeY) {
            shakeX++;
            dx = random.nextInt() % 4;
            dy = random.nextInt() % 4;
        }
        // Only the base screen is shifted; translating back keeps the layers still.
        g.translate(dx, dy);
        baseScreen.paint(g);
        g.translate(-dx, -dy);
        // Drawn in stack order, so the last layer added ends up on top.
        for (int i = 0; i < session.messages.size(); i++) {
            ((BattleCallback)session.messages.elementAt(i)).paint(g);
        }
        if (ui.transition.redraw) {
            // step moves after the paint, so a phase started this frame is painted from its step 0
            ui.transition.paint(g);
            ui.transition.step++;
        }
    }

    private static BattleCallback topLayer() {
        int n = session.messages.size();
        return n == 0 ? null : (BattleCallback)session.messages.elementAt(n - 1);
    }

    /** Handles the messages no screen took, then drops them. */
    private static void handleMessages() {
        for (int i = 0; i < messages.size(); i++) {
            // Only text is handled; binary packets are dropped with the rest at the end.
            if (!(messages.elementAt(i) instanceof String)) {
                continue;
            }
            String s = (String)messages.elementAt(i);
            // Tested before the prefixes: any text with "(chnl:" after its first character goes to
            // the channel menu, whatever it starts with.
            if (s.indexOf("(chnl:") > 0) {
                channels.handleServerMessage(s);
            } else if (s.startsWith("<pmg")) {
                session.addPanelText(s);
            } else if (s.startsWith("<msg>")) {
                session.addText(s);
            } else if (s.startsWith("<menu")) {
                session.messages.addElement(new Overlay(s));
            } else if (s.startsWith("<title>")) {
                session.title = s.substring(7);
            } else if (s.startsWith("<party>")) {
                // Example: "<party>1,2|3" gives the labels "1,2" and "3" and labelData {1,2} and
                // {3}.
                session.labels = GraphicsUtil.split(s.substring(7), "|");
                session.labelData = new int[session.labels.length][];
                for (int j = 0; j < session.labels.length; j++) {
                    String[] values = GraphicsUtil.split(session.labels[j], ",");
                    session.labelData[j] = new int[values.length];
                    for (int k = 0; k < values.length; k++) {
                        session.labelData[j][k] = Integer.parseInt(values[k]);
                    }
                }
            } else if (s.startsWith("<chnl>")) {
                channels.loadChannels(s.substring(6));
            } else if (s.startsWith("<tips>")) {
                // Replaces the tip list instead of adding to it.
                session.tipTexts.removeAllElements();
                String[] tips = GraphicsUtil.split(s.substring(6), "|");
                for (int j = 0; j < tips.length; j++) {
                    session.tipTexts.addElement(tips[j]);
                }
            } else if (s.startsWith("<card")) {
                session.messages.addElement(new CardMenu(s));
            } else if (s.startsWith("<soulslots")) {
                session.messages.addElement(new SoulPickScreen(s));
            } else if (s.startsWith("<starbox")) {
                session.messages.addElement(new StarScreen(s));
            }
        }
        // Every message is dropped here, handled or not.
        messages.removeAllElements();
    }

    /** Runs a button's command: empty does nothing, "\033..." is local, else it is sent. */
    public static void showScreen(String command) {
        if (command == null || command.length() == 0) {
            return;
        }
        // Plain commands go straight to the server.
        if (!command.startsWith("\033")) {
            sendCommand(command);
        } else if (command.equals("\033channelsSet")) {
            ChannelMenu.showChannelSettings();
        } else if (command.startsWith("\033channelSet")) {
            ChannelMenu.toggleChannel(command);
        } else if (command.startsWith("\033<input")) {
            int x = command.indexOf("(x:");
            // The text between "(x:" and the next ')' is the prefix put before what the user
            // types; the box title is the text after the name end.
            inputCommand = command.substring(x + 3, command.indexOf(')', x));
            // The box takes up to 100 characters of any kind and replaces the canvas until OK or
            // Back.
            ui.textBox = new TextBox(command.substring(Overlay.findNameEnd(command) + 1), "", 100, TextField.ANY);
            ui.textBox.addCommand(ui.ok);
            ui.textBox.addCommand(ui.back);
            ui.textBox.setCommandListener(ui);
            Display.getDisplay(ui).setCurrent(ui.textBox);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Only OK sends; both commands return to the canvas.
        if (c == this.ok) {
            sendCommand(inputCommand + this.textBox.getString());
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /** Key code to game action: 2/8/4/6 and the arrows to up/down/left/right, 5 and fire to fire. */
    public static int mapKey(int key) {
        switch (key) {
            case Canvas.KEY_NUM2:
            case -1:
                return Canvas.UP;
            case Canvas.KEY_NUM8:
            case -2:
                return Canvas.DOWN;
            case Canvas.KEY_NUM4:
            case -3:
                return Canvas.LEFT;
            case Canvas.KEY_NUM6:
            case -4:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM5:
            case -5:
                return Canvas.FIRE;
            default:
                // Other codes come back unchanged.
                return key;
        }
    }

    /** True when another layer is open over the given one. */
    public static boolean isCovered(BattleCallback layer) {
        BattleCallback top = topLayer();
        // A layer is not covered by itself, and nothing is covered when no layer is open.
        return top != null && top != layer;
    }

    public static boolean hitTest(int[] p, int x, int y, int w, int h) {
        // Half-open: with x 0 and w 50, column 49 hits and column 50 misses.
        return p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
    }

    public static boolean isLeftSoftKeyHit(int[] p) {
        // A 50x30 area that starts lineHeight+5 above the bottom edge; with lineHeight 16 it
        // starts at y 299 and runs past the screen's bottom.
        return hitTest(p, 0, screenHeight - lineHeight - 5, 50, 30);
    }

    public static boolean isRightSoftKeyHit(int[] p) {
        return hitTest(p, screenWidth - 50, screenHeight - lineHeight - 5, 50, 30);
    }

    /** Loads /name.png once and keeps it in imageCache. */
    public static Image loadImage(String name) {
        Image image = (Image)imageCache.get(name, frameCount);
        // A missing image is not cached, so each call tries again, prints and returns null.
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                imageCache.put(name, image);
            } catch (Exception e) {
                System.out.println("no image " + name);
            }
        }
        return image;
    }

    /** The skin "tou" + a hex digit: black at that digit / 16 opacity. */
    public static Image loadIcon(String name) {
        Image skin = (Image)skinCache.get(name, frameCount);
        if (skin == null) {
            int[] argb = new int[screenWidth * screenHeight];
            // The hex digit times 16 is the alpha: "tou8" gives 128 and "touf" gives 240. The
            // image is screen-sized and cached per name.
            int alpha = Integer.parseInt(name.substring(3), 16) * 16;
            for (int i = 0; i < argb.length; i++) {
                argb[i] = alpha << 24;
            }
            skin = Image.createRGBImage(argb, screenWidth, screenHeight, true);
            skinCache.put(name, skin);
        }
        return skin;
    }

    /** Draws the named skin over the rectangle; the clip is left as it was. */
    public static void drawNamedImage(Graphics g, String skin, int x, int y, int w, int h) {
        if (g == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip cuts the screen-sized skin down to the rectangle.
        g.setClip(x, y, w, h);
        g.drawImage(loadIcon(skin), x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws text in a colour over the whole screen's clip; the anchor -1 means TOP|LEFT. */
    public static void drawText(Graphics g, int x, int y, String text, int rgb, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(rgb);
        g.setFont(font);
        g.drawString(text, x, y, anchor == -1 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawScrollbar(Graphics g, int x, int y, int h, int total, int pos) {
        g.setColor(0x808080);
        g.drawRect(x, y, 5, h);
        // Thumb height is h / total, but at least 4, and its top moves over h - thumb - 1 pixels
        // as pos goes from 0 to total - 1. Example: h 100, total 10 and pos 9 give a 10-pixel
        // thumb at y + 90. A total of 0 or 1 is treated as 1.
        int thumb = Math.max(h / Math.max(total, 1), 4);
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1 + (h - thumb - 1) * pos / Math.max(total - 1, 1), 4, thumb);
    }

    /** The loading animation, above the progress bar. */
    public static void drawProgress(Graphics g, int step, AnimationData anim) {
        if (anim != null) {
            anim.paint(g, null, screenWidth / 2, screenHeight - 60, 0, step);
        }
    }

    public static void drawEmoji(Graphics g, int x, int y, int id, int extra, boolean visible) {
        if (visible) {
            // The sheet is one row of 20-pixel cells; id % 10 picks the cell, drawn bottom-centred
            // on the point.
            g.drawRegion(loadImage("emoji"), id % 10 * 20, 0, 20, 20, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** An 18x18 icon of the icon sheet, on the whole screen's clip (as CardMenu's drawIcon leaves it). */
    public final void drawIcon(Graphics g, int x, int y, int index) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // 8 cells per row: index 10 is column 2, row 1, read from (36, 18).
        g.drawRegion(loadImage("icon"), index % 8 * 18, index / 8 * 18, 18, 18, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawDigit(Graphics g, int x, int y, int digit) {
        if (digit >= 0 && digit <= 9) {
            // Digits sit in 7x9 cells in one row; values outside 0 to 9 draw nothing.
            g.drawRegion(loadImage("num"), digit * 7, 0, 7, 9, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawSmallEmoji(Graphics g, int x, int y, int index) {
        // 10-pixel cells in one row, chosen by index % 10.
        g.drawRegion(loadImage("semoji"), index % 10 * 10, 0, 10, 10, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A framed panel. */
    public final void drawBox(Graphics g, int x, int y, int w, int h) {
        SoulPickScreen.drawPanel(g, x, y, w, h);
    }

    /** The soft-key labels at the bottom corners, or one bar for both. */
    public final void drawButtons(Graphics g, String left, String right, boolean both) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - lineHeight - 5;
        // With both labels set and both true, one full-width bar holds them at its edges;
        // otherwise each label gets its own box, sized to its text plus 20.
        if (left != null && right != null && both) {
            drawBox(g, 0, y - 3, screenWidth, lineHeight + 5);
            drawOutlined(g, left, 8, y - 3, Graphics.TOP | Graphics.LEFT);
            drawOutlined(g, right, screenWidth - 8, y - 3, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        if (left != null) {
            drawBox(g, 0, y - 2, font.stringWidth(left) + 20, lineHeight + 5);
            drawOutlined(g, left, 10, y, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            int w = font.stringWidth(right);
            drawBox(g, screenWidth - w - 20, y - 2, w + 20, lineHeight + 5);
            // Left-anchored at screenWidth - w - 10, so the text ends 10 pixels from the right
            // edge.
            drawOutlined(g, right, screenWidth - w - 10, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawOutlined(Graphics g, String text, int x, int y, int anchor) {
        // Four black copies offset by one pixel, then white on top, give a 1-pixel outline.
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /** A whole jar resource, or null. */
    public static byte[] readResource(String path) {
        try {
            InputStream in = ChatApp.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns 0 or -1; any error gives null.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The shipped data is plain, so the bytes are kept as they are. */
    public static void storeResource(byte[] data, byte key) {
    }

    /** Keeps the map that arrived in mapLoader and drops it from the answer slots. */
    public static void clearCache() {
        // The map is filed under its name only when both slots are set; both slots are cleared
        // either way.
        if (cachedMapName != null && cachedMap != null) {
            mapLoader.put(cachedMapName, cachedMap);
        }
        cachedMapName = null;
        cachedMap = null;
    }

    /** Writes the settings to the RecordStore. */
    public static void flushStore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Same layout that init reads: a count, then UTF key/value pairs.
            data.writeInt(recordStore.size());
            for (Enumeration keys = recordStore.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                data.writeUTF(key);
                data.writeUTF((String)recordStore.get(key));
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Overwrites record 1 when it exists, else adds it as the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The full-screen canvas: shows the frame and queues keys and taps for the loop. */
    final class View extends Canvas {
        View() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // Only copies the frame that the loop drew in render.
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int key) {
            int action = mapKey(key);
            // mapLoading is true while a direction key is held and is cleared on any release.
            mapLoading = action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT;
            // The raw code is queued; mapKey is applied here only to set mapLoading.
            input.addElement(new Integer(key));
        }

        protected void keyReleased(int key) {
            mapLoading = false;
        }

        protected void pointerPressed(int x, int y) {
            input.addElement(new int[] {x, y});
        }

        protected void pointerReleased(int x, int y) {
            // Releasing ends the held-pointer calls that tick makes each frame.
            targetImage = null;
        }
    }
}
