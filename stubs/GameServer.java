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
        sendText("<tips>按#键打开聊天频道|方向键或2468键行走|按左软键打开菜单");
        sendMapSwitch(START_MAP + ".mp");
        spawn(START_X, START_Y);
        sendChatOpening();
    }

    /** Every client command comes through here; add new commands as more branches. */
    public void handle(String command) {
        if (command.startsWith("#map ")) {
            handleMapRequest(command);
        } else if (command.equals("\0341")) {
            sendText(MAIN_MENU);
        } else if (!handleMap(command) && !handleBattle(command) && !handleChat(command) && !handleScreens(command)) {
            log("(no scripted answer for '" + command + "')");
        }
    }

    /** The answer to the map's left soft key: each option's command is answered by one of the parts below. */
    public static final String MAIN_MENU = "<menu(c:[]确定|[]返回)>菜单"
            + "|[card]卡片|[soul]魂位|[star]星盒|[fight]战斗|[story]剧情|[wait]等待";

    // ------------------------------------------------------------------ the map: talk, exits, story, wait

    /** Answers a map command; false when it is not one. */
    private boolean handleMap(String command) {
        if (command.equals("o 1 " + ELDER_ID)) {
            sendText("<menu(c:[]确定|[]返回)>" + ELDER_NAME + "|[story]听故事|[wait]等一会儿");
            sendText("<r>cnt");
        } else if (command.startsWith("o 1 ")) {
            sendText("<msg>……");
            sendText("<r>cnt");
        } else if (command.equals("t l " + NORTH_EXIT)) {
            // the north gate leads round to the south end of the town: a map change
            sendMapSwitch(START_MAP + ".mp");
            spawn(10, 21);
        } else if (command.equals("t l " + HOUSE_DOOR)) {
            sendText("<pmg>门锁着。");
            sendText("<r>noenter");
        } else if (command.equals("story")) {
            for (int i = 0; i < STORY.length; i++) {
                sendText("<a>" + STORY[i]);
            }
        } else if (command.startsWith("storyend")) {
            sendText("<r>cnt");
        } else if (command.equals("wait")) {
            sendText("<r>wait 3,waited,休息中…*");
        } else if (command.equals("waited")) {
            // the Elder steps aside, the player speaks, the Girl turns about, a flower blooms over the Elder
            sendPacket(new Packet(7).varInt(ELDER_ID).varInt(ELDER_X + 1).varInt(ELDER_Y).varInt(0).varInt(0).varInt(FACE_LEFT));
            sendPacket(new Packet(5).varInt(1).varInt(PLAYER_ID).varInt(7));
            sendText("<r>turn " + GIRL_ID);
            sendText("<r>flower 300," + (ELDER_X + 1) + "," + ELDER_Y + ",0,3,-1");
        } else if (command.equals("\0340")) {
            sendText("<menu(c:[]确定|[]返回)>系统|[sign hide]收起路牌|[sign show]立起路牌|[sign move]挪动路牌"
                    + "|[garden]种花架桥|[guard]守卫换班|[follow]守卫跟随|[goto]去找村长");
        } else if (command.equals("goto")) {
            sendText("<r>path " + ELDER_X + "," + (ELDER_Y + 1));
        } else if (command.startsWith("sign ")) {
            String what = command.substring(5);
            sendText(what.equals("move") ? "<r>anim " + SIGN_ID + ",0,200,60" : "<r>" + what + " " + SIGN_ID);
        } else if (command.equals("garden")) {
            // flowers at (11,10), a plank over the pond at (13,15) to (13,16)
            sendPacket(new Packet(23).varInt(11).varInt(10).varInt(15).varInt(1));
            sendPacket(new Packet(25).varInt(13).varInt(15).varInt(255).varInt(1));
            sendPacket(new Packet(27).varInt(13).varInt(16).varInt(1));
        } else if (command.equals("guard")) {
            // the guard leaves, a new one with another look takes his post
            sendPacket(new Packet(6).varInt(GUARD_ID));
            sendPacket(new Packet(4).actor("Guard", 2, FACE_RIGHT, GUARD_ID, 11, 6));
            sendPacket(new Packet(19).varInt(GUARD_ID).varInt(65502).varInt(3).varInt(300));
            sendPacket(new Packet(13).varInt(GUARD_ID).string("Guard|新守卫"));
        } else if (command.equals("follow")) {
            sendPacket(new Packet(15).varInt(GUARD_ID).varInt(PLAYER_ID).varInt(0).varInt(0).varInt(FACE_LEFT));
        } else {
            return false;
        }
        return true;
    }

    public static final int NORTH_EXIT = 2001;
    /** The house door at (6,6): an exit only when walked into upwards (codes 5000 to 5999). */
    public static final int HOUSE_DOOR = 5002;
    /** A place code on the path: code / 100 names it in <r>tns. */
    public static final int PATH_PLACE = 100;
    public static final int GUARD_ID = 1002;
    public static final int GIRL_ID = 1003;
    /** The signpost picture of town.sj. */
    public static final int SIGN_ID = 5;

    /** The Elder's story, one "<a>" line each: skin, spawn, pan, speech, wait, quake, text, pan back, remove, raw, end tag. */
    public static final String[] STORY = {
        "t 3", "c Guard 2 4 801 9 8", "f 6 10 4", "m " + ELDER_ID + " 很久以前，", "p 然后呢？", "w 20", "k 10",
        "s 40 <msg>北门外来了一群怪物。", "z 4 0 2", "d 801", "t 0", "r story heard", "n elder",
    };

    /** The map's other things: title, party, place names, NPC lines, labels, exits and an effect. */
    private void enterTown() {
        sendText("<title>小镇");
        sendText("<party>1,0,12,80,60,45|2,3,70,50");
        sendText("<r>tns 1|石板路,20|北门");
        sendText("<r>intros " + GIRL_ID + ":<pmg>今天天气真好。");
        sendText("<r>npc " + GUARD_ID + ":守卫：北门外很危险。");
        sendPacket(new Packet(13).varInt(PLAYER_ID).string(PLAYER_NAME + "|见习剑士"));
        sendPacket(new Packet(29).varInt(6).varInt(6).varInt(HOUSE_DOOR).varInt(9).varInt(12).varInt(PATH_PLACE)
                .varInt(10).varInt(12).varInt(PATH_PLACE));
        sendPacket(new Packet(31).varInt(ELDER_ID).varInt(300).varInt(0).varInt(0));
    }

    // ------------------------------------------------------------------ the battle

    /** Answers a battle command; false when it is not one. */
    private boolean handleBattle(String command) {
        String[] part = split(command, ' ');
        if (command.equals("fight")) {
            startBattle();
        } else if (!inBattle) {
            return false;
        } else if (command.equals("f9")) {
            autoFight = !autoFight;
            if (autoFight && !roundPlaying) {
                playRound(null, null);
            }
        } else if (command.equals("eft ")) {
            // the client played a round to its end (record 9)
            roundPlaying = false;
            if (battleOver) {
                leaveBattle();
            } else if (autoFight) {
                playRound(null, null);
            }
        } else if (command.equals("fmenu") || command.equals("petfmenu")) {
            sendText("<r>" + command);
        } else if (part.length == 2 && (part[0].equals("skill") || part[0].equals("pets"))) {
            sendText("<r>select2," + command);
        } else if (part.length == 2 && part[0].equals("item")) {
            sendText("<r>select6," + command);
        } else if (command.equals("recovery") || command.equals("escape")
                || part.length == 2 && part[0].equals("attack")
                || part.length == 3 && (part[0].equals("skill") || part[0].equals("item"))) {
            playerMove = command;
        } else if (command.equals("petr") || command.equals("pete") || part[0].equals("peta") || part[0].equals("pets")) {
            playRound(playerMove, command);
        } else {
            return false;
        }
        return true;
    }

    /** The battle's actors: the player, its pet (the client's target mode 0 is its owner's id + 3) and two foes. */
    public static final int PET_ID = PLAYER_ID + 3;
    public static final int WOLF_ID = 101;
    public static final int BAT_ID = 102;
    /** Effect animations (a/300.dat, a/301.dat); the actors use 1, 3, 2 and 20. */
    public static final int HIT_EFFECT = 300;
    public static final int SHOT_EFFECT = 301;

    private boolean inBattle;
    private boolean battleOver;
    private boolean roundPlaying;
    private boolean autoFight;
    private String playerMove;
    private int heroHp;
    private int wolfHp;
    private int batHp;

    /** "<r>combat" with the player's id, both teams, the pet, the skill and item menus, then the command menu. */
    private void startBattle() {
        inBattle = true;
        battleOver = false;
        roundPlaying = false;
        playerMove = null;
        heroHp = 100;
        wolfHp = 100;
        batHp = 60;
        sendText("<r>combat " + PLAYER_ID);
        // "<r>person team,facing,,name,1,animation,id,hp,maxHp,down,gridX,gridY"
        sendText("<r>person 0,1,," + PLAYER_NAME + ",1," + PLAYER_ANIM + "," + PLAYER_ID + ",100,100,0,6,13");
        sendText("<r>person 0,1,,pet,1,3," + PET_ID + ",100,100,0,3,9");
        sendText("<r>person 1,0,,wolf,1,2," + WOLF_ID + ",100,100,0,15,10");
        sendText("<r>person 1,0,,bat,1,20," + BAT_ID + ",60,100,0,18,15");
        sendText("<r>ownpet1");
        sendText("<r>skill <menu(c:[]确定|[fmenu]返回)>技能|[skill 3]火球术");
        sendText("<r>item <menu(c:[]确定|[fmenu]返回)>物品|[item 7]药水");
        sendText("<r>pets<menu(c:[]确定|[petfmenu]返回)>宠物技能|[pets 5]撕咬");
        if (autoFight) {
            sendText("<r>auto 1");
            playRound(null, null);
        } else {
            sendText("<r>fight");
        }
    }

    /** One round as "<r>act" records: the player's move, the pet's, the foes', all home, the round end (9). */
    private void playRound(String move, String petMove) {
        roundPlaying = true;
        if (move == null) {
            move = "attack " + firstFoe();
        }
        if (petMove == null) {
            petMove = "peta " + firstFoe();
        }
        String[] m = split(move, ' ');
        int t = 0;
        if (m[0].equals("attack")) {
            act('1', t, PLAYER_ID + "," + m[1]);
            t = hit(t + 5, Integer.parseInt(m[1]), 45, "");
        } else if (m[0].equals("skill")) {
            act('2', t, PLAYER_ID + ",9," + HIT_EFFECT + ",1,,,火球术");
            act('3', t + 5, PLAYER_ID + "," + m[2] + ",," + SHOT_EFFECT + ",2");
            act('a', t + 10, "," + HIT_EFFECT + ",3," + PLAYER_ID + ",40");
            act('q', t + 10, "6");
            act('h', t + 10, m[2] + "," + SHOT_EFFECT);
            t = hit(t + 10, Integer.parseInt(m[2]), 60, "灼烧|1");
        } else if (m[0].equals("item")) {
            heroHp = Math.min(100, heroHp + 30);
            act('2', t, m[2] + ",," + SHOT_EFFECT + ",1,+30|2,回复|2");
            act('8', t + 1, "<r>lm " + m[2] + "," + heroHp + ",100");
            t += 6;
        } else if (move.equals("recovery")) {
            act('4', t, String.valueOf(PLAYER_ID));
            act('2', t, PLAYER_ID + ",,,,,防御|1");
            t += 6;
        } else if (move.equals("escape")) {
            act('2', t, PLAYER_ID + ",,,,,逃跑|1");
            act('x', t + 2, PLAYER_ID + ",0,13,8,l");
            act('7', t + 12, "逃跑成功,10");
            battleOver = true;
            t += 24;
        }
        if (!battleOver && firstFoe() != 0) {
            String[] p = split(petMove, ' ');
            int foe = p.length > 1 && hpOf(Integer.parseInt(p[p.length - 1])) > 0 ? Integer.parseInt(p[p.length - 1]) : firstFoe();
            if (p[0].equals("peta")) {
                act('1', t, PET_ID + "," + foe);
                t = hit(t + 5, foe, 25, "");
            } else if (p[0].equals("pets")) {
                act('2', t, PET_ID + ",9," + SHOT_EFFECT + ",0,,,撕咬");
                t = hit(t + 5, foe, 35, "流血|1");
            } else {
                act('2', t, PET_ID + ",,,,," + (p[0].equals("petr") ? "防御|1" : "逃跑失败|0"));
                t += 6;
            }
        }
        if (wolfHp > 0 && !battleOver) {
            act('e', t, WOLF_ID + ",20,嗷呜！");
            act('1', t, WOLF_ID + "," + PLAYER_ID);
            t = hit(t + 5, PLAYER_ID, move.equals("recovery") ? 3 : 12, "");
        }
        if (batHp > 0 && !battleOver) {
            act('3', t, BAT_ID + "," + PLAYER_ID + ",8," + SHOT_EFFECT + ",2");
            t = hit(t + 5, PLAYER_ID, move.equals("recovery") ? 2 : 8, "");
        }
        act('r', t, ",4");
        t += 6;
        if (move.equals("recovery")) {
            act('5', t, String.valueOf(PLAYER_ID));
        }
        if (firstFoe() == 0) {
            act('7', t, "战斗胜利,20");
            battleOver = true;
            t += 24;
        }
        act('9', t, "");
        if (battleOver) {
            sendText("<r>endfight");
        }
    }

    /** A hit at tick t: the recoil with the damage (and a status word), the actor's hurt pose with an effect, its hp; down at 0. */
    private int hit(int t, int id, int damage, String status) {
        int hp = Math.max(0, hpOf(id) - damage);
        if (id == WOLF_ID) {
            wolfHp = hp;
        } else if (id == BAT_ID) {
            batHp = hp;
        } else {
            heroHp = Math.max(hp, 1);
            hp = heroHp;
        }
        act('0', t, id + "," + damage + "|0," + status);
        act('2', t, id + ",7," + HIT_EFFECT + ",0");
        act('8', t + 1, "<r>lm " + id + "," + hp + ",100");
        if (hp == 0) {
            act('4', t + 5, String.valueOf(id));
        }
        return t + 6;
    }

    private int hpOf(int id) {
        return id == WOLF_ID ? wolfHp : id == BAT_ID ? batHp : heroHp;
    }

    /** The first foe still standing, 0 when none is. */
    private int firstFoe() {
        return wolfHp > 0 ? WOLF_ID : batHp > 0 ? BAT_ID : 0;
    }

    /** "<r>act" + record type + " " + tick (frames after arrival) + the record's fields. */
    private void act(char type, int tick, String fields) {
        sendText("<r>act" + type + " " + tick + (fields.length() > 0 ? "," + fields : ""));
    }

    /** Back to the map: "<r>walk" ends the battle, then the map switch with its actors and the player (spawn). */
    private void leaveBattle() {
        inBattle = false;
        sendText("<r>walk " + PLAYER_ID);
        sendMapSwitch(START_MAP + ".mp");
        spawn(START_X, START_Y);
    }

    // ------------------------------------------------------------------ chat channels

    /** Answers a chat command; false when it is not one. */
    private boolean handleChat(String command) {
        String[] parts = split(command, ' ');
        if (command.startsWith("\034") && CHANNELS.indexOf("," + command.substring(1) + "|") >= 0) {
            // the channel screen's 5 key: a menu whose option asks for the line (client-local input)
            sendText(command.equals("\03414") ? "<pmg>系统频道不能发言" : speakMenu(command.substring(1)));
        } else if (command.equals("\034c7")) {
            sendText(speakMenu("11"));
        } else if (command.equals("\034f1")) {
            sendText(speakMenu("f1"));
        } else if (command.startsWith("chat ") && parts.length >= 3) {
            sendText(chatLine(parts[1], PLAYER_NAME, command.substring(6 + parts[1].length())));
        } else if (command.startsWith("chatfb 1 ") && parts.length >= 4) {
            sendText("<chat(chnl:13)(name:" + parts[2] + ")>\0337你对" + parts[2] + "说\033a：" + command.substring(10 + parts[2].length()));
        } else if (command.startsWith("chatfb 2 ") && parts.length == 3) {
            sendText("<msg>\0335" + parts[2] + "\033a\032等级 12 {hp}80 {mp}40\032帮派：小镇帮");
        } else if (command.startsWith("chatfb 3 ") || command.startsWith("chatfb 4 ")) {
            sendText("<pmg>" + (parts[1].equals("3") ? "已加为好友：" : "已屏蔽：") + parts[2]);
        } else if (command.startsWith("chatgoods check ")) {
            sendText("<msg>\0335铁剑\033a {item}\032攻击 +12\032价格 300{gold}");
        } else if (command.startsWith("channelswitch ")) {
            log("channels on/off: " + command.substring(14));
        } else {
            return false;
        }
        return true;
    }

    /** The channel list: name,id entries; 互动 (0) gathers the others, 系统 lines stay apart. */
    public static final String CHANNELS = "互动,10|世界,11|帮派,12|私聊,13|系统,14|";

    /** The opening of the chat part: the channel list and a line in each kind of channel. */
    private void sendChatOpening() {
        sendText("<chnl>" + CHANNELS.substring(0, CHANNELS.length() - 1));
        sendText("<chat(chnl:14)>\0331系统\033a：欢迎来到小镇{s1}");
        sendText("<chat(chnl:11)(name:bob)(goodsid:铁剑|1001)>\0335bob\033a：卖{item}铁剑，要的私聊");
        sendText("<chat(chnl:12)(name:amy)>\0336amy\033a：今晚帮战，大家早点上线");
        sendText("<chat(chnl:f1)(name:king)>\0332king\033a：圣旨到，全服双倍经验");
    }

    /** A menu with one option that asks for a line and sends "chat <channel> <line>". */
    private static String speakMenu(String channel) {
        return "<menu(c:[]确定|[]返回)>频道发言|[\033<input(@)(x:chat " + channel + " )>请输入发言内容：]输入发言";
    }

    private static String chatLine(String channel, String name, String text) {
        return "<chat(chnl:" + channel + ")(name:" + name + ")>\0335" + name + "\033a：" + text;
    }

    // ------------------------------------------------------------------ the card, soul and star screens

    /** Answers the commands of the card, soul and star screens; false when it is not one. */
    private boolean handleScreens(String command) {
        if (command.equals("card")) {
            sendText(CARD);
        } else if (command.equals("soul")) {
            sendText(SOUL);
        } else if (command.equals("star")) {
            sendText(STAR);
        } else if (command.startsWith("soulpick ")) {
            sendText("<msg>魂位 " + command.substring(9) + " 已装备。");
        } else if (command.equals("soulcancel")) {
            sendText("<msg>魂位没有更换。");
        } else if (command.equals("starok")) {
            sendText("<msg>星盒打开了：得到一颗星。");
        } else if (command.equals("starback")) {
            sendText("<msg>你离开了星盒。");
        } else {
            return false;
        }
        return true;
    }

    /**
     * The card screen: "<card(c:..)(title:..)>{groups}tabs". Groups are split by \034, each is a name,
     * then \035-separated label:value entries; a 'B' group is the card block (animation ids, level,
     * three "now/max" stats), an 'M' group fills the list. Tabs are split by \036: "name+group+group".
     * Its soft keys move through the tabs and close it; they send nothing.
     */
    public static final String CARD = "<card(c:[]切换|[]返回)(title:卡片)>{"
            + "B1\035形象:1\035等级:12\035生命:80/100\035法力:30/50\035经验:450/1000"
            + "\034M1\035名字:hero\035门派:剑客\035力量:25\035敏捷:18\035智力:12\035体质:20"
            + "\035攻击:56\035防御:34\035速度:22\035命中:90\035闪避:15\035暴击:5"
            + "\034M2\035剑气:3级\035回春:2级\035疾风:1级"
            + "\034M3\035武器:铁剑\035衣服:布衣\035鞋子:草鞋"
            + "\034M4\035宠物:无"
            + "\034M5\035称号:新手\035声望:10}"
            + "属性+B1+M1\036技能+B1+M2\036装备+B1+M3\036宠物+B1+M4\036称号+B1+M5";

    /** The soul screen: (l:ten soul types 0..5,ten equipped flags); the first entry's value is the animation. */
    public static final String SOUL = "<soulslots(c:[soulpick]装备|[soulcancel]取消)(title:魂位)"
            + "(l:0123450123,1001000010)>{S\035形象:300}";

    /** The star screen: (l:0/1/2) picks the star layout; the first entry's value is the animation. */
    public static final String STAR = "<starbox(c:[starok]开启|[starback]离开)(title:星盒)(l:1)>{S\035形象:301}";

    /** "#map 60 town.sj": the map bytes (the actors follow each map switch). */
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
    }

    /** Spawns the town's actors with the player at a cell, hands the player control and sends the town's things. */
    protected void spawn(int x, int y) {
        Packet spawn = new Packet(PACKET_SPAWN);
        spawn.actor(PLAYER_NAME, PLAYER_ANIM, FACE_RIGHT, PLAYER_ID, x, y);
        spawn.actor(ELDER_NAME, ELDER_ANIM, FACE_LEFT, ELDER_ID, ELDER_X, ELDER_Y);
        spawn.actor("Guard", ELDER_ANIM, FACE_RIGHT, GUARD_ID, 11, 5);
        spawn.actor("Girl", ELDER_ANIM, FACE_LEFT, GIRL_ID, 14, 10);
        sendPacket(spawn);
        sendText("<r>walk " + PLAYER_ID);
        enterTown();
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
