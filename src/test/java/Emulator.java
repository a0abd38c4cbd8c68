/*
 * Sets up a headless MicroEmulator device, starts a GameServer on a free local port and connects a
 * new ChatApp to it, so tests can drive the client frame by frame. start() must come first,
 * because run() and key() work on the app it returns and the static server it stores, and each
 * call replaces that server field. run() gives each frame one tick and one paint, and key() puts
 * one frame between a press and its release.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's headless device, starts the stand-in server and the MIDlet's own loop. */
final class Emulator {
    static GameServer server;

    /** A ChatApp set up and connected to a fresh stand-in server; the loop is driven by tick(). */
    static ChatApp start() throws Exception {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return ChatApp.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // The --rms memory argument selects MicroEmulator's in-memory record stores, which
        // ScoreTableTest opens through RecordStore.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Port 0 lets the server bind any free port, and connect() reads it back through
        // getPort(), so the server must be started first.
        server = new GameServer(0, "stubs/maps");
        server.start();
        ChatApp app = new ChatApp();
        app.init();
        ChatApp.connect("localhost:" + server.getPort());
        return app;
    }

    /** Runs and paints the given number of frames. */
    static void run(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            ChatApp.tick();
            ChatApp.render(ChatApp.screen);
            // The 10 ms pause lets the server's accept and reader threads send their frames
            // between ticks.
            Thread.sleep(10);
        }
    }

    /** Queues a key as the canvas does and runs frames after it. */
    static void key(ChatApp app, int code, int frames) throws Exception {
        app.canvas.keyPressed(code);
        // One frame runs between press and release, so the loop sees the key held for at least one
        // tick.
        run(1);
        app.canvas.keyReleased(code);
        run(frames);
    }
}
