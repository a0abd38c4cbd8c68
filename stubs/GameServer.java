// A stand-in for the game's server (not the real one): it plays a small scripted world through the client's own protocol.
//
// Run:   java GameServer <port> [mapDir]        (mapDir defaults to stubs/maps; listens on 127.0.0.1 only)
// Tests: GameServer s = new GameServer(0, "stubs/maps"); s.start(); ... s.getPort() ... s.stop();
//
// Framing.
//   client -> server: every command is DataOutputStream.writeUTF(command) (2-byte length + modified UTF-8).
//   server -> client: every frame is [kind: 1 byte][length: 2 bytes big-endian][body: length bytes].
//     kind 0 (TEXT)   body = a text message in UTF-8.
//     kind 1 (PACKET) body = [lenHi][lenLo][type][payload...] with len = 1 + payload length; the body is
//                     exactly the byte[] EncounterLoader.parsePacket receives.
//     kind 2 (MAP)    body = [name length: 1 byte][name: ASCII][map file bytes]; the answer to "#map 60 <name>".
// Packet fields: strings are [0x80 + n + 1][n UTF-8 bytes][0]; ints are one byte for 0..126, else 127, lo, hi.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class GameServer {
    public static final int KIND_TEXT = 0;
    public static final int KIND_PACKET = 1;
    public static final int KIND_MAP = 2;

    public static final int PACKET_MAP = 1;
    public static final int PACKET_SPAWN = 4;

    /** Directions in a spawn record: 4 faces left, 0 (also 2, 6) faces right. */
    public static final int FACE_RIGHT = 0;
    public static final int FACE_LEFT = 4;

    // The scripted world.
    public static final String PLAYER_NAME = "hero";
    public static final int PLAYER_ID = 1;
    public static final int PLAYER_ANIM = 1;
    public static final String START_MAP = "town";
    public static final int START_X = 5;
    public static final int START_Y = 10;
    public static final String ELDER_NAME = "Elder";
    public static final int ELDER_ID = 1001;
    public static final int ELDER_ANIM = 2;
    public static final int ELDER_X = 8;
    public static final int ELDER_Y = 8;

    /** Every command received from any client, in order, as String. */
    public final Vector received = new Vector();

    private final int requestedPort;
    private final String mapDir;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    private final Vector clients = new Vector();
    /** The client that replies (and sendText) go to: the one whose command is handled, else the latest. */
    private Client current;

    public GameServer(int port, String mapDir) {
        this.requestedPort = port;
        this.mapDir = mapDir == null ? "stubs/maps" : mapDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java GameServer <port> [mapDir]");
            System.exit(2);
        }
        GameServer server = new GameServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/maps");
        server.start();
        System.out.println("GameServer (stand-in) listening on 127.0.0.1:" + server.getPort() + ", maps from " + server.mapDir);
        server.acceptThread.join();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Binds 127.0.0.1 (port 0 picks a free port) and runs the accept loop in a daemon thread. */
    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "GameServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        Vector copy;
        synchronized (clients) {
            copy = new Vector(clients);
            clients.removeAllElements();
        }
        for (int i = 0; i < copy.size(); i++) {
            ((Client) copy.elementAt(i)).close();
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            try {
                final Client client = new Client(socket);
                synchronized (clients) {
                    clients.addElement(client);
                }
                log("client connected from " + socket.getRemoteSocketAddress());
                synchronized (this) {
                    current = client;
                    onConnect();
                }
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        readLoop(client);
                    }
                }, "GameServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                log("connection failed: " + e);
            }
        }
    }

    private void readLoop(Client client) {
        try {
            while (running) {
                String command = client.in.readUTF();
                received.addElement(command);
                log("<- " + command);
                synchronized (this) {
                    current = client;
                    try {
                        handle(command);
                    } catch (RuntimeException e) {
                        log("error handling '" + command + "': " + e);
                    }
                }
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            // socket closed
        }
        client.close();
        synchronized (clients) {
            clients.removeElement(client);
        }
        synchronized (this) {
            if (current == client) {
                current = clients.isEmpty() ? null : (Client) clients.lastElement();
            }
        }
        log("client disconnected");
    }

    // ------------------------------------------------------------------ the script

    /** The opening: the client's name, then the map switch to the start map. */
    protected void onConnect() {
        sendText("<cid " + PLAYER_NAME);
        sendMapSwitch(START_MAP + ".mp");
    }

    /** Every client command comes through here; add new commands as more branches. */
    public void handle(String command) {
        if (command.startsWith("#map ")) {
            handleMapRequest(command);
        } else {
            log("(no scripted answer for '" + command + "')");
        }
    }

    /** "#map 60 town.sj": the map bytes, then the actors of that map, then who the player walks as. */
    private void handleMapRequest(String command) {
        String[] parts = split(command, ' ');
        if (parts.length < 3) {
            log("bad map request: " + command);
            return;
        }
        String name = parts[2];
        byte[] data = readMap(name);
        if (data == null) {
            log("no such map: " + name);
            return;
        }
        sendMap(name, data);
        enterMap(name);
    }

    /** Spawns the actors of a map and hands the player control. */
    protected void enterMap(String mapFile) {
        if (mapFile.equals(START_MAP + ".sj")) {
            Packet spawn = new Packet(PACKET_SPAWN);
            spawn.actor(PLAYER_NAME, PLAYER_ANIM, FACE_RIGHT, PLAYER_ID, START_X, START_Y);
            spawn.actor(ELDER_NAME, ELDER_ANIM, FACE_LEFT, ELDER_ID, ELDER_X, ELDER_Y);
            sendPacket(spawn);
        } else {
            Packet spawn = new Packet(PACKET_SPAWN);
            spawn.actor(PLAYER_NAME, PLAYER_ANIM, FACE_RIGHT, PLAYER_ID, START_X, START_Y);
            sendPacket(spawn);
        }
        sendText("<r>walk " + PLAYER_ID);
    }

    private byte[] readMap(String name) {
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf("..") >= 0) {
            return null;
        }
        File file = new File(mapDir, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            log("cannot read " + file + ": " + e);
            return null;
        }
    }

    // ------------------------------------------------------------------ sending

    /** Pushes a text message (kind 0) to the connected client. */
    public void sendText(String text) {
        sendFrame(KIND_TEXT, utf8(text));
    }

    /** Packet type 1: the client asks for the ".sj" form of this name ("town.mp" -> "town.sj"). */
    public void sendMapSwitch(String mapName) {
        byte[] name = ascii(mapName);
        if (name.length > 127) {
            throw new IllegalArgumentException("map name too long");
        }
        Packet p = new Packet(PACKET_MAP);
        p.raw(0x80 + name.length);
        p.raw(name);
        sendPacket(p);
    }

    /** Sends a binary packet (kind 1). */
    public void sendPacket(Packet packet) {
        sendFrame(KIND_PACKET, packet.toBytes());
    }

    /** Sends a binary packet (kind 1) of a type and a ready payload. */
    public void sendPacket(int type, byte[] payload) {
        Packet p = new Packet(type);
        p.raw(payload);
        sendPacket(p);
    }

    /** Sends a map answer (kind 2). */
    public void sendMap(String name, byte[] data) {
        byte[] n = ascii(name);
        if (n.length > 255) {
            throw new IllegalArgumentException("map name too long");
        }
        byte[] body = new byte[1 + n.length + data.length];
        body[0] = (byte) n.length;
        System.arraycopy(n, 0, body, 1, n.length);
        System.arraycopy(data, 0, body, 1 + n.length, data.length);
        sendFrame(KIND_MAP, body);
    }

    /** Sends one frame to the current client; logs and drops it when no client is connected. */
    public synchronized void sendFrame(int kind, byte[] body) {
        if (body.length > 65535) {
            throw new IllegalArgumentException("frame body too long: " + body.length);
        }
        Client client = current;
        if (client == null) {
            log("no client for frame of kind " + kind);
            return;
        }
        byte[] frame = new byte[3 + body.length];
        frame[0] = (byte) kind;
        frame[1] = (byte) (body.length >> 8);
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        try {
            client.write(frame);
            log("-> " + describe(kind, body));
        } catch (IOException e) {
            log("send failed: " + e);
        }
    }

    private static String describe(int kind, byte[] body) {
        if (kind == KIND_TEXT) {
            return "text " + new String(body, 0, body.length, charset());
        } else if (kind == KIND_PACKET) {
            return "packet type " + (body.length > 2 ? body[2] : -1) + ", " + body.length + " bytes";
        } else if (kind == KIND_MAP) {
            int n = body[0] & 255;
            return "map " + new String(body, 1, n, charset()) + ", " + (body.length - 1 - n) + " bytes";
        }
        return "kind " + kind + ", " + body.length + " bytes";
    }

    // ------------------------------------------------------------------ packet building

    /** A binary packet: [lenHi][lenLo][type][payload], the 2-byte length counting type + payload. */
    public static class Packet {
        private final int type;
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        public Packet(int type) {
            this.type = type;
        }

        public Packet raw(int b) {
            payload.write(b & 255);
            return this;
        }

        public Packet raw(byte[] bytes) {
            payload.write(bytes, 0, bytes.length);
            return this;
        }

        /** [0x80 + n + 1][n UTF-8 bytes][0] */
        public Packet string(String s) {
            byte[] b = utf8(s);
            if (b.length > 126) {
                throw new IllegalArgumentException("string too long for a packet: " + s);
            }
            raw(0x80 + b.length + 1);
            raw(b);
            raw(0);
            return this;
        }

        /** 0..126 as one byte, otherwise 127, lo, hi */
        public Packet varInt(int v) {
            if (v >= 0 && v <= 126) {
                raw(v);
            } else if (v >= 0 && v <= 65535) {
                raw(127);
                raw(v & 255);
                raw(v >> 8);
            } else {
                throw new IllegalArgumentException("varint out of range: " + v);
            }
            return this;
        }

        /**
         * One spawn record: [name][anim][direction][id][cellX][cellY]. A record is at least 7 bytes, so
         * the client's loop condition (parsePos < length - 6) always reads the last one; no padding.
         */
        public Packet actor(String name, int anim, int direction, int id, int cellX, int cellY) {
            string(name);
            varInt(anim);
            varInt(direction);
            varInt(id);
            varInt(cellX);
            varInt(cellY);
            return this;
        }

        public byte[] toBytes() {
            byte[] p = payload.toByteArray();
            int len = 1 + p.length;
            if (len > 32767) {
                throw new IllegalArgumentException("packet too long");
            }
            byte[] out = new byte[2 + len];
            out[0] = (byte) (len >> 8);
            out[1] = (byte) len;
            out[2] = (byte) type;
            System.arraycopy(p, 0, out, 3, p.length);
            return out;
        }
    }

    // ------------------------------------------------------------------ plumbing

    private static class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static java.nio.charset.Charset charset() {
        return java.nio.charset.Charset.forName("UTF-8");
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static void log(String s) {
        System.out.println("[GameServer] " + s);
    }
}
