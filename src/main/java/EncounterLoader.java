/*
 * Runs the map screen: it turns map resources and server messages into tile, trigger, NPC and
 * actor state, turns keys and taps into moves or server commands, plays scripted story steps, and
 * paints each frame. processMessages sends text to handleCommand and byte arrays to parsePacket,
 * and a map packet reaches applyMap and loadMap, which rebuild every per-map table. On each tick
 * handleAction steps actors and the script. paint then follows any tap path, scroll-updates a
 * cached map held in two swapped static buffers, and layers actors, overlay tiles, labels and the
 * HUD on top. Positions are kept in half cells: pixel x is x2 * 8 and cell x is x2 / 2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-map state lives in instance fields. The back buffers, tile sheets, view size, player
 * reference, path flag and wait countdown are static, so they outlive any one instance and any map
 * change.
 */
public final class EncounterLoader implements BattleCallback {
    public int mapLoadFrame;
    /**
     * initState and killCycle are static and set only once. The first constructor call sees
     * initState 0, sets killCycle to 200 and initState to -200, and later instances leave both
     * alone; <r>killcycle rewrites killCycle.
     */
    public static int initState;
    public static int killCycle;
    /**
     * Map size in cells, read from header bytes 18 and 19. tileData holds four bytes for each of
     * the mapCols * mapRows cells.
     */
    public byte mapCols;
    public byte mapRows;
    /**
     * Visible map area in pixels, at 16 pixels per cell and capped at the screen size. A small map
     * gives a view smaller than the screen, and mapOffsetX/Y centre it.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * All live actors. paint re-sorts this list by y2 every frame, so index order is drawing order
     * and not creation order.
     */
    public Vector actors;
    /**
     * Id of the actor that the camera follows and the keys move. It is set by <r>walk and
     * <r>follow and cached into the static player.
     */
    public short playerId;
    /**
     * Frame of the last direction-key move, or -1 once that move is handled. While it is positive,
     * handleAction gives the player one more step and can repeat the move.
     */
    public volatile int moveKeyFrame;
    /**
     * Two screen-sized buffers shared by all instances. drawMapCached paints the scrolled map into
     * backBuffer2 and then swaps the pair, so backBuffer always holds the latest full map image.
     */
    public static Image backBuffer2;
    public Graphics altGraphics;
    public static Image backBuffer;
    /**
     * Raised by the constructor and cleared only by renderMap. While it is true, drawMapCached
     * paints nothing, so a full render must run before the cached path can draw.
     */
    public static boolean needsRedraw;
    public Graphics backGraphics;
    /**
     * Movement gate: key, tap and path moves run only when it is 0. <r>stop sets -4, which
     * applyMap keeps across a map change; <r>follow sets -3; <r>walk and applyMap reset it to 0.
     */
    public byte moveState;
    public int monsterId;
    /**
     * Read cursor into the packet being parsed. readVarInt and readString advance it, and every
     * call passes it in as the start position.
     */
    public int parsePos;
    /**
     * Camera position in map pixels, clamped by setCamera. lastScrollX/Y hold the position the
     * cached buffer was drawn for, and drawMapCached compares the two pairs to find what to
     * redraw.
     */
    public int scrollX;
    public int scrollY;
    public int lastScrollX;
    public int lastScrollY;
    /**
     * Tile sprites from the map's sprite table. A cell whose tile nibble is below 15 is drawn
     * through sprites[nibble].
     */
    public Sprite[] sprites;
    /**
     * Eight tile sheets, each a grid of 8 x 8 tiles, so 64 tiles per sheet. A frame index below
     * 512 picks sheet frame >> 6 and slot frame & 63.
     */
    public static Image[] tileImages;
    /**
     * One value per tile entry: tileAnim is the number of extra animation frames (0 for a still
     * tile) and tileFrames is the first frame index. Indices of 512 and up point into bigTiles.
     */
    public byte[] tileAnim;
    public short[] tileFrames;
    /**
     * Horizontal strips of 16 tiles each, used for frame indices of 512 and up. The field is null
     * when no tile entry reaches 512.
     */
    public Image[] bigTiles;
    /**
     * Twelve bytes per placed NPC image: byte 0 is the index of its Image in imageCache, bytes 4-5
     * and 6-7 are x and y in map pixels (little-endian), bytes 8 and 9 are width and height, byte
     * 10 is the visible flag and byte 11 is the id.
     */
    public byte[] npcTable;
    /**
     * Holds Integer data offsets and Images in alternating slots, so an image shared by several
     * NPC entries is decoded only once. Byte 0 of each npcTable entry points at the Image slot.
     */
    public Vector imageCache;
    /**
     * Four bytes per trigger cell: column, row, then a 16-bit little-endian code. Packet 29 edits
     * existing entries or appends new ones.
     */
    public byte[] triggerCells;
    /**
     * Alternating Integer keys and popup strings from <r>tns. lookupPopup matches trigger code /
     * 100 against the keys.
     */
    public Vector tnsPairs = new Vector();
    /**
     * Text for the banner drawn a third of the way down the screen. paint refreshes it whenever
     * the player stands exactly on a cell.
     */
    public String popupText;
    /**
     * Four bytes per cell in row-major order. Byte 0: the low nibble is the tile (15 means use a
     * base image) and the high nibble shifts actor sprites and names vertically. Byte 1: sprite
     * frame or base tile entry (255 for none). Byte 2: upper layer entry (255 for none). Byte 3:
     * the low nibble marks the cell walkable, and bit 128 draws the upper layer above actors.
     */
    public byte[] tileData;
    /**
     * Two-byte (column, row) entries for cells that animate. paint redraws these cells every frame
     * over the cached map, because the cache holds only one frame.
     */
    public Vector animatedCells;
    /**
     * Four ints from <r>anim: NPC id, mode (0 walks 8 pixels per frame, any other value jumps),
     * target x and target y. paint applies them on every frame while the field is set.
     */
    public int[] animParams;
    public static Actor player;
    /**
     * Pixel offset that centres a map smaller than the view. It is 0 on any axis where the map
     * fills the screen.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * Pending story lines from <a> commands. A non-null queue means a script is running, which
     * makes handleAction swallow key input.
     */
    public Vector actionQueue;
    /**
     * Current script step: [0] is the kind (1 shake, 2 camera pan, 3 message wait, 4 delay, 5 set
     * by an a line), [1] the remaining frames, and [2] and [3] the pan target. It is null when the
     * next line may run.
     */
    public int[] actionState;
    /**
     * Tag appended to the storyend command when the script ends. An n line sets it, and it is
     * cleared after being sent.
     */
    public String endingTag;
    public Image dialogImage;
    /**
     * Name of a full-screen skin drawn over the map: tou plus the character from a t line. It is
     * null when no skin is shown.
     */
    public String overlayName;
    /**
     * Frames left in a <r>wait countdown, at ten frames per second given; -1 or 0 when idle.
     * waitTotal keeps the starting value for the progress bar.
     */
    public static int waitCountdown = -1;
    public static int waitTotal;
    /**
     * pendingWait is the command sent when the countdown ends, and waitLabel is the label whose
     * first * shows the seconds left.
     */
    public String pendingWait;
    public String waitLabel;
    /**
     * Current screen translation applied by a shake step. advanceScript undoes it before choosing
     * the next offset.
     */
    public int shakeX;
    public int shakeY;
    /**
     * When true, a blinking hint image shows while a script runs. An h line turns it off, and the
     * end of the script turns it back on.
     */
    public boolean showHints = true;
    public Image titleImage;
    public Image b1Image;
    public Image b2Image;

    /**
     * Flower animation from <r>flower: id, screen position, a sequence value passed to paint, and
     * a count that paint lowers every tenth frame while it is at least 1.
     */
    private int flowerX;
    private int flowerY;
    private int flowerId;
    private int flowerSequence;
    private int flowerFrames;

    /**
     * Walkability grid indexed [row][col]: 1 when the low nibble of the cell's byte 3 is non-zero.
     * pathFinder searches over this grid.
     */
    private int[][] passable;
    private PathFinder pathFinder;
    /**
     * Waypoints of the current tap or <r>path route, each an IntTriple whose first and second
     * fields are pixel x and y. pathPos is the last waypoint taken, and it starts at the player's
     * cell.
     */
    private Vector pathCells = new Vector();
    private IntTriple pathPos = new IntTriple();

    /**
     * True while more than one waypoint remains. talkToActorAt ignores actors while it is set.
     */
    public static boolean walkingPath = false;


    /**
     * Raised when a map packet arrives and cleared as soon as renderMap draws any cell.
     */
    public boolean dirty = true;
    public Image shortMenuImage;
    /**
     * Marquee offset for a popup wider than the screen. paint advances it one pixel per frame and
     * resets it to 0 when no popup is found.
     */
    public int textScroll;
    /**
     * Seven frame ids reused by every party card; only entries 0 and 1 are ever written.
     */
    public int[] cardFrameIds = new int[7];
    public Image digitsImage;

    /**
     * Fixes the screen at 240 x 320 and loads the HUD images. It creates the two back buffers only
     * on the first call, since they are static, and raises needsRedraw so that nothing from the
     * buffers is drawn until renderMap has filled them.
     */
    public EncounterLoader()  {
        ChatApp.screenWidth = 240;
        ChatApp.screenHeight = 320;
        this.actors = new Vector();
        this.animatedCells = new Vector();
        if (initState == 0) {
            killCycle = 200;
            initState = -200;
        }

        this.titleImage = ChatApp.loadImage("title");
        this.b2Image = ChatApp.loadImage("b2");
        this.b1Image = ChatApp.loadImage("b1");
        ChatApp.loadImage("chat");
        this.digitsImage = ChatApp.loadImage("snum");
        this.shortMenuImage = ChatApp.loadImage("shortmenu");
        // The buffers are static, so later instances reuse those made by the first one.
        if (backBuffer == null) {
            backBuffer = Image.createImage(ChatApp.screenWidth, ChatApp.screenHeight);
        }

        if (backBuffer2 == null) {
            backBuffer2 = Image.createImage(ChatApp.screenWidth, ChatApp.screenHeight);
        }

        needsRedraw = true;

    }

    /**
     * Loads the eight tile sheets /d/0.dat to /d/7.dat once per run; later calls find the static
     * array already set and return at once. Each resource is also passed to ChatApp.storeResource
     * with the low byte of its length before it is decoded as an image.
     */
    private static void loadTileImages() {
        if (tileImages == null) {
            tileImages = new Image[8];

            for (int i = 0 ; i < 8 ; ++i) {
                byte[] resource = ChatApp.readResource(new StringBuffer().append("/d/").append(i).append(".dat").toString());
                ChatApp.storeResource(resource, (byte)(resource.length & 0xff));
                tileImages[i] = Image.createImage(resource, 0, resource.length);
            }
        }
    }
    /**
     * Rebuilds every per-map table from a map resource, dropping the previous map's actors and
     * animated cells first. Header fields are little-endian: byte 2 low nibble is the sprite
     * count, bytes 4-5 the sprite table, byte 6 the tile entry count, bytes 8-9 the tile table,
     * byte 10 the NPC count, bytes 12-13 the NPC table, byte 14 the trigger count, bytes 16-17 the
     * trigger table, and bytes 18 and 19 the columns and rows. Cell data starts at byte 20.
     */
    private void loadMap(byte[] mapData) {

        mapLoadFrame = ChatApp.frameCount;
        loadTileImages();
        this.actors.removeAllElements();
        this.animatedCells.removeAllElements();
        this.npcTable = new byte[0];
        this.imageCache = null;
        // Only the low four bits are read, so at most 15 sprites exist; tile nibble values 0 to 14
        // select one of them.
        int spriteCount = mapData[2] & 15;
        int spriteTable = mapData[4] & 255;
        spriteTable += (mapData[5] & 255) << 8;
        this.sprites = new Sprite[spriteCount];

        for (int i = 0 ; i < spriteCount ; ++i) {
            int spriteOffset = mapData[spriteTable + 4 * i] & 255;
            spriteOffset += (mapData[spriteTable + 4 * i + 1] & 255) << 8;
            int spriteLength = mapData[spriteTable + 4 * i + 2] & 255;
            spriteLength += (mapData[spriteTable + 4 * i + 3] & 255) << 8;
            if (spriteOffset == 0) {
                // offset 0 means the sprite lives in its own resource file, numbered by the length field
                byte[] spriteData = ChatApp.readResource(new StringBuffer().append("/d/").append(spriteLength).append(".tij").toString());
                // External sprite files start with two extra bytes, which are skipped.
                this.sprites[i] = new Sprite(spriteData, 2, spriteData.length - 2);
            } else {
                this.sprites[i] = new Sprite(mapData, spriteOffset, spriteLength);
            }
        }

        // Tile entries are three bytes each: an animation frame count, then a 16-bit frame index.
        // The highest index decides whether bigTiles is needed.
        int tileCount = mapData[6] & 255;
        int tileTable = mapData[8] & 255;
        tileTable += (mapData[9] & 255) << 8;
        this.tileAnim = new byte[tileCount];
        this.tileFrames = new short[tileCount];
        short maxTile = 0;

        for (int i = 0 ; i < tileCount ; ++i) {
            this.tileAnim[i] = mapData[tileTable + 3 * i];
            this.tileFrames[i] = (short)(mapData[tileTable + 3 * i + 1] & 255);
            this.tileFrames[i] += (mapData[tileTable + 3 * i + 2] & 255) << 8;
            if (this.tileFrames[i] > maxTile) {
                maxTile = this.tileFrames[i];
            }
        }

        if (maxTile >= 512) {
            // Strips needed is the ceiling of (maxTile - 511) / 16. Example: maxTile 540 means 29
            // tiles past 511, which is one full strip plus one for the remainder, so 2 strips.
            int bigCount = (maxTile - 512 + 1) / 16;
            if ((maxTile - 512 + 1) % 16 != 0) {
                ++bigCount;
            }

            this.bigTiles = new Image[bigCount];
            // The strip table follows the tile table directly, with four bytes per strip: image
            // offset and image length.
            int bigTable = tileTable + tileCount * 3;

            for (int i = 0 ; i < bigCount ; ++i) {
                int imageOffset = mapData[bigTable + 4 * i] & 255;
                imageOffset += (mapData[bigTable + 4 * i + 1] & 255) << 8;
                int imageLength = mapData[bigTable + 4 * i + 2] & 255;
                imageLength += (mapData[bigTable + 4 * i + 3] & 255) << 8;
                this.bigTiles[i] = Image.createImage(mapData, imageOffset, imageLength);
            }
        } else {
            this.bigTiles = null;
        }

        int npcCount = mapData[10] & 255;
        if (npcCount > 0) {
            this.imageCache = new Vector();
            int npcOffset = mapData[12] & 255;
            npcOffset += (mapData[13] & 255) << 8;
            // The whole NPC table is copied first. Byte 0 of each entry is then overwritten with
            // the index of its Image in imageCache.
            this.npcTable = new byte[npcCount * 12];
            System.arraycopy(mapData, npcOffset, this.npcTable, 0, this.npcTable.length);

            for (int i = 0 ; i < npcCount ; ++i) {
                int imageOffset = mapData[npcOffset + 12 * i] & 255;
                imageOffset += (mapData[npcOffset + 12 * i + 1] & 255) << 8;
                int imageLength = mapData[npcOffset + 12 * i + 2] & 255;
                imageLength += (mapData[npcOffset + 12 * i + 3] & 255) << 8;
                boolean cached = false;

                // imageCache holds pairs of (data offset, image)
                for (int j = 0 ; j < this.imageCache.size() ; j += 2) {
                    if (imageOffset == ((Integer)this.imageCache.elementAt(j)).intValue()) {
                        // j is the slot of the matching offset, so j + 1 is the Image already
                        // decoded for it.
                        this.npcTable[i * 12] = (byte)(j + 1);
                        cached = true;
                        break;
                    }
                }

                if (!cached) {
                    this.imageCache.addElement(new Integer(imageOffset));
                    this.imageCache.addElement(Image.createImage(mapData, imageOffset, imageLength));
                    // New images go on the end of the cache, so size - 1 is the index of the Image
                    // just added.
                    this.npcTable[i * 12] = (byte)(this.imageCache.size() - 1);
                }
            }
        }

        int blockerCount = mapData[14] & 255;
        int blockerOffset = mapData[16] & 255;
        blockerOffset += (mapData[17] & 255) << 8;
        this.triggerCells = new byte[blockerCount * 4];
        System.arraycopy(mapData, blockerOffset, this.triggerCells, 0, this.triggerCells.length);
        this.mapCols = mapData[18];
        this.mapRows = mapData[19];
        // Cell data follows the 20-byte header directly, at four bytes per cell.
        this.tileData = new byte[this.mapCols * this.mapRows * 4];
        System.arraycopy(mapData, 20, this.tileData, 0, this.tileData.length);
        this.passable = new int[this.mapRows][this.mapCols];

        for (int row = 0 ; row < this.mapRows ; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                // Example: a cell whose byte 3 is 0x81 has nibble 1, so it is walkable. A byte of
                // 0x80 gives nibble 0, and that cell blocks both paths and taps.
                int tileFlag = this.tileData[(row * this.mapCols + col) * 4 + 3] & 15;
                this.passable[row][col] = tileFlag > 0 ? 1 : 0;
            }
        }

        this.pathFinder = new PathFinder(this.passable, this.mapCols, this.mapRows);

        // Lists the cells that must be redrawn every frame: a sprite tile with more than one
        // frame, or a base or upper layer entry that has animation frames. The layer checks apply
        // only when byte 3 bit 128 is clear; on cells with that bit set, drawOverlayCells paints
        // the upper layer each frame instead.
        for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                int cellOffset = (row * this.mapCols + col) * 4;
                int tileId = this.tileData[cellOffset] & 15;
                boolean hasAnim = false;
                if (tileId < 15) {
                    if (this.sprites[tileId].frameCount > 1) {
                        hasAnim = true;
                    }
                } else {
                    int bigIdx = this.tileData[(row * this.mapCols + col) * 4 + 1] & 255;
                    if (bigIdx < 255 && (this.tileData[cellOffset + 3] & 128) == 0 &&
                            this.tileAnim[bigIdx] > 0) {
                        hasAnim = true;
                    }
                }

                int midIdx = this.tileData[(row * this.mapCols + col) * 4 + 2] & 255;
                if (midIdx < 255 && (this.tileData[cellOffset + 3] & 128) == 0 &&
                        this.tileAnim[midIdx] > 0) {
                    hasAnim = true;
                }

                if (hasAnim) {
                    byte[] posEntry = new byte[2];
                    posEntry[0] = (byte)col;
                    posEntry[1] = (byte)row;
                    this.animatedCells.addElement(posEntry);
                }
            }
        }


        // Example: a 10 x 30 map is 160 x 480 pixels. That gives viewWidth 160 with mapOffsetX
        // (240 - 160) / 2 = 40, and viewHeight 320 with mapOffsetY 0.
        viewWidth = 16 * this.mapCols > ChatApp.screenWidth ? ChatApp.screenWidth : 16 * this.mapCols;
        viewHeight = 16 * this.mapRows > ChatApp.screenHeight ? ChatApp.screenHeight : 16 * this.mapRows;
        if (16 * this.mapRows < ChatApp.screenHeight) {
            this.mapOffsetY = (ChatApp.screenHeight - 16 * this.mapRows) / 2;
        } else {
            this.mapOffsetY = 0;
        }

        if (16 * this.mapCols < ChatApp.screenWidth) {
            this.mapOffsetX = (ChatApp.screenWidth - 16 * this.mapCols) / 2;
        } else {
            this.mapOffsetX = 0;
        }

        ChatApp.screen.setFont(ChatApp.font);
        ChatApp.screen.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
    }

    /**
     * Runs one input and simulation tick and returns keyCode, or -1000 when the key was consumed.
     * A running script advances first and swallows the key. Actors then step, direction keys start
     * player moves, other keys become server commands, and a recorded key move gets a follow-up
     * step.
     */
    public final int handleAction(int keyCode) {
        // While a script runs, advanceScript returns -1 once the queue is empty and storyend has
        // been sent. That ends the story here.
        if (this.actionQueue != null) {
            if (this.advanceScript() < 0) {
                this.actionQueue = null;
                this.overlayName = null;
            }

            keyCode = -1000;
        }

        int idx;
        int digit;
        for (idx = 0; idx < this.actors.size(); ++idx) {
            Actor npc = (Actor)this.actors.elementAt(idx);
            // Outside a story, only ids below 1000 are stepped; inside one, ids 800 to 849 are
            // skipped. A skipped actor with turnReady set faces a random direction of 0, 2, 4 or 6
            // every 40 frames.
            if (!ChatApp.inStory && npc.id < 1000 || ChatApp.inStory && (npc.id >= 850 || npc.id < 800)) {
                // A step result of 2 makes stepActor move the actor one half cell toward its
                // target.
                if (npc.step(this) == 2) {
                    this.stepActor(npc);
                }

                // The camera follows the controlled actor, except while a script controls the
                // camera.
                if (npc.id == this.playerId && this.actionQueue == null) {
                    // x2 * 8 is the actor's pixel x. Subtracting half the view centres the actor
                    // before setCamera clamps the result.
                    this.setCamera(npc.x2 * 8 - viewWidth / 2, npc.y2 * 8 - viewHeight / 2);
                }
            } else if (npc.turnReady && ChatApp.frameCount % 40 == 0) {
                npc.facing = (byte)(Math.abs(ChatApp.random.nextInt() % 4) * 2);
            }
        }

        if (keyCode != -1000) {
            idx = ChatApp.mapKey(keyCode);
            // While the client is busy the player cannot walk. The fixed notice is queued only
            // when the session holds no messages.
            if (ChatApp.busy) {
                if (ChatApp.session.messages.size() == 0) {
                    ChatApp.messages.addElement("<pmg>你现在还不能走动");
                }
            } else {
                // digit is the key's offset from KEY_NUM0. Keys 0, 1, 3, 7 and 9 go to the server
                // as the 0x1C control character plus the digit. Key 5 goes as ~5. Soft keys -6 and
                // -7 send 0x1C1 and 0x1C0. Only the game actions UP, DOWN, LEFT and RIGHT move the
                // player.
                digit = keyCode - Canvas.KEY_NUM0;
                if (digit != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        ChatApp.sendCommand(new StringBuffer().append("~").append(digit).toString());
                    } else if (keyCode == -6) {
                        ChatApp.sendCommand("\u001c1");
                    } else if (keyCode == -7) {
                        ChatApp.sendCommand("\u001c0");
                    } else if (idx == Canvas.UP || idx == Canvas.DOWN || idx == Canvas.LEFT || idx == Canvas.RIGHT) {
                        if (player == null) {
                            player = this.findActor(this.playerId);
                        }

                        // A move starts only when the player is shown, movement is not gated, and
                        // the player sits exactly on its target half cell, so a step already under
                        // way is never redirected.
                        if (player.visible && this.moveState == 0
                                && player.x2 == player.cellX2 && player.y2 == player.cellY2) {
                            player.moveTo(idx, this, true, ChatApp.mapLoading, false);
                            this.moveKeyFrame = ChatApp.frameCount;
                        }
                    }
                } else {
                    ChatApp.sendCommand(new StringBuffer().append("\u001c").append(digit).toString());
                }

                keyCode = -1000;
            }
        }

        // On the first frame after a key move, and only while no map is loading, the player takes
        // one more step and the key record is cleared.
        if (!ChatApp.mapLoading && this.moveKeyFrame > 0 && ChatApp.frameCount > this.moveKeyFrame) {
            this.moveKeyFrame = -1;
            if (player != null) {
                player.step(this);
            }

            keyCode = -1000;
        }

        // The block above clears moveKeyFrame whenever no map is loading, so this repeat can act
        // only while ChatApp.mapLoading is true. It repeats lastDir when the player stands on a
        // whole cell, with both x2 and y2 even.
        if (this.moveKeyFrame > 0 && this.moveState == 0) {
            if (ChatApp.busy) {
                this.moveKeyFrame = -1;
            } else if (ChatApp.frameCount > this.moveKeyFrame + 1) {
                if (player == null) {
                    player = this.findActor(this.playerId);
                }

                if (player != null && player.x2 % 2 == 0 && player.y2 % 2 == 0) {
                    player.moveTo(player.lastDir, this, true, false, false);
                }
            }
        }

        return keyCode;
    }

    /**
     * Turns a tap into an action; the return value is always null. Checks run in this order: a
     * covering screen ignores the tap, the soft-key areas act as keys -6 and -7, then trigger
     * cells, then nearby actors. Last, an in-bounds walkable cell starts a path from the player's
     * cell.
     */
    public final int[] handlePointer(int[] touchPos) {
        if (touchPos != null && player != null) {
            int playerCol = player.x2 / 2;
            int playerRow = player.y2 / 2;
            // Screen to cell: add the scroll, remove the centring offset, then divide by 16.
            // Example: x 100 with scrollX 32 and mapOffsetX 0 gives column 8.
            int touchCol = (touchPos[0] + this.scrollX - this.mapOffsetX) / 16;
            int touchRow = (touchPos[1] + this.scrollY - this.mapOffsetY) / 16;
            if (ChatApp.isCovered(this)) {
                return null;
            }
            if (ChatApp.isLeftSoftKeyHit(touchPos)) {
                this.handleAction(-6);
                return null;
            }
            if (ChatApp.isRightSoftKeyHit(touchPos)) {
                this.handleAction(-7);
                return null;
            }
            if (this.checkTriggerTap(touchPos)) {
                return null;
            }
            if (this.checkActorCollision(touchPos)) {
                return null;
            }
            if (touchRow < 0 || touchRow >= this.passable.length) {
                return null;
            }
            if (touchCol < 0 || touchCol >= this.passable[touchRow].length) {
                return null;
            }
            // A tap on an unwalkable cell queues a fixed notice instead of starting a path.
            if (this.passable[touchRow][touchCol] == 0) {
                ChatApp.messages.addElement("<pmg>此区域不能通过");
                return null;
            }
            // findPath takes the row before the column. A null result leaves any current path
            // running.
            Vector path = this.pathFinder.findPath(playerRow, playerCol, touchRow, touchCol);
            if (path != null) {
                this.pathCells.removeAllElements();
                this.pathCells = path;
                // pathPos starts at the player's cell in pixels, so followPath can compare it with
                // each waypoint.
                this.pathPos.first = playerCol * 16;
                this.pathPos.second = playerRow * 16;
            }
            if (player.y2 * 8 - this.scrollY < ChatApp.screenHeight - 60
                    && ChatApp.hitTest(touchPos, 0, viewHeight - ChatApp.lineHeight - 5, ChatApp.screenWidth, 30)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Called at the start of every paint. On even frames it removes the first waypoint and turns
     * its difference from pathPos into one direction, checking vertical before horizontal; the
     * player then moves that way if it is free to. The waypoint is consumed and pathPos updated
     * even when the player cannot move on that frame.
     */
    private void followPath() {
        int direction = -1000;
        // walkingPath stays true until only the last waypoint is left.
        if (this.pathCells.size() > 1) {
            walkingPath = true;
        } else {
            walkingPath = false;
        }

        if (ChatApp.frameCount % 2 == 0 && this.pathCells.size() > 0) {
            IntTriple target = (IntTriple)this.pathCells.elementAt(0);
            if (this.pathPos.second < target.second) {
                direction = Canvas.DOWN;
            } else if (this.pathPos.second > target.second) {
                direction = Canvas.UP;
            } else if (this.pathPos.first < target.first) {
                direction = Canvas.RIGHT;
            } else if (this.pathPos.first > target.first) {
                direction = Canvas.LEFT;
            } else {
                // A waypoint equal to pathPos produces no move.
                direction = -1000;
            }

            this.pathPos.first = target.first;
            this.pathPos.second = target.second;
            this.pathCells.removeElementAt(0);
        }

        if (direction != -1000) {
            if (player == null) {
                player = this.findActor(this.playerId);
            }

            if (player.visible && this.moveState == 0 && player.x2 == player.cellX2 && player.y2 == player.cellY2) {
                player.moveTo(direction, this, true, true, false);
            }
        }

    }

    /**
     * Finds the trigger cell under a tap. If the player is closer than 3 cells on both axes and
     * warps are enabled, a code not divisible by 10 sends t l <code>, marks the client busy and
     * returns true. Example: 1231 is sent and 1230 is not. Any other tap on a trigger cell returns
     * false at once, without checking later entries.
     */
    private boolean checkTriggerTap(int[] touchPos) {
        for (int i = 0 ; i < this.triggerCells.length / 4 ; ++i) {
            if (ChatApp.hitTest(touchPos,
                    this.triggerCells[i * 4] * 16 + this.mapOffsetX - this.scrollX,
                    this.triggerCells[i * 4 + 1] * 16 + this.mapOffsetY - this.scrollY, 16, 16)) {
                if (Math.abs(player.x2 / 2 - this.triggerCells[i * 4]) < 3
                        && Math.abs(player.y2 / 2 - this.triggerCells[i * 4 + 1]) < 3
                        && ChatApp.warpEnabled) {
                    short code = (short)((this.triggerCells[i * 4 + 2] & 255)
                            + ((this.triggerCells[i * 4 + 3] & 255) << 8));
                    if (code % 10 != 0) {
                        ChatApp.busy = true;
                        ChatApp.sendCommand(new StringBuffer().append("t l ").append(code).toString());
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Scans actors from the end of the list, which after paint's sort is the actor drawn in front.
     * A hit is a 16 x 32 box rising one cell above the actor's cell. Only ids of 1000 and up
     * within 3 cells on both axes respond. A stored dialog is shown locally when no session
     * message is open; with no stored dialog, o 1 <id> is sent, the client is marked busy and the
     * delay is set to 60.
     */
    private boolean checkActorCollision(int[] touchPos) {
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            if (ChatApp.hitTest(touchPos,
                    actor.cellX * 16 + this.mapOffsetX - this.scrollX,
                    actor.cellY * 16 + this.mapOffsetY - this.scrollY - 16, 16, 32)
                    && actor.id >= 1000
                    && Math.abs(player.x2 / 2 - actor.cellX) < 4
                    && Math.abs(player.y2 / 2 - actor.cellY) < 4) {
                String dialog = actor.takeDialog();
                ChatApp.talkTarget = null;
                this.moveKeyFrame = -1;
                if (dialog != null) {
                    if (ChatApp.session.messages.size() == 0) {
                        ChatApp.messages.addElement(dialog);
                    }
                } else {
                    ChatApp.busy = true;
                    ChatApp.sendCommand(new StringBuffer().append("o 1 ").append(actor.id).toString());
                    ChatApp.delay = 60;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Draws one frame in a fixed layer order: black fill, cached map, animated cells, NPC images,
     * actors sorted by y, overlay cells, name labels, actor effects, script hint and skin, popup
     * banner, wait bar, speech bubbles, HUD and flower animation. The overlay pass comes after the
     * actors, so tiles flagged 128 cover them.
     */
    public final void paint(Graphics gfx) {


        this.followPath();


        gfx.setColor(0);
        gfx.fillRect(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        // One extra cell on each side covers the partly visible cells at the edges.
        int firstCol = this.scrollX / 16 - 1;
        int lastCol = (this.scrollX + viewWidth) / 16 + 1;
        int firstRow = this.scrollY / 16 - 1;
        int lastRow = (this.scrollY + viewHeight) / 16 + 1;
        this.drawMapCached(gfx, firstCol, lastCol, firstRow, lastRow);
        this.drawAnimatedCells(gfx);
        if (this.npcTable != null) {
            this.drawNpcs(gfx);
        }

        // Sorting by y2 makes actors lower on the map draw later, in front of those above them.
        sortActors(this.actors);


        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            int drawX = actor.x2 * 8 - this.scrollX;
            int drawY = actor.y2 * 8 - this.scrollY;
            // Actors are culled against the view, using their sprite width as a left margin. The
            // sprite is drawn 8 pixels right of and 3 pixels above the cell origin.
            if (drawX >= -actor.spriteWidth && drawX <= viewWidth && drawY >= 0 && drawY <= viewHeight) {
                this.drawActorSprite(gfx, actor, drawX + this.mapOffsetX + 8, drawY + this.mapOffsetY - 3);
            }
        }

        this.drawOverlayCells(gfx, firstCol, lastCol, firstRow, lastRow);

        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            int drawX = actor.x2 * 8 - this.scrollX;
            int drawY = actor.y2 * 8 - this.scrollY;
            if (drawX >= -actor.spriteWidth && drawX <= viewWidth && drawY >= 0 && drawY <= viewHeight
                    && actor.visible && actor.labelBox != null) {
                this.drawActorName(gfx, actor, drawX + this.mapOffsetX, drawY + this.mapOffsetY);
            }
        }

        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            int drawX = actor.x2 * 8 - this.scrollX;
            int drawY = actor.y2 * 8 - this.scrollY;
            if (drawX >= -actor.spriteWidth && drawX <= viewWidth && drawY >= 0 && drawY <= viewHeight) {
                // Effects sit above the sprite: labelY rises by the sprite height plus one text
                // line, then drops 30 pixels. A layer of 127 on the actor means its facing is used
                // instead.
                int labelY = drawY + (-actor.spriteHeight - ChatApp.lineHeight + 30);
                AnimationData effect;
                if (actor.effectId != -1 && (effect = Actor.lookupAnimation(actor.effectId)) != null) {
                    byte layer = actor.layer == 127 ? actor.facing : actor.layer;
                    int effectX = drawX + actor.textOffset + this.mapOffsetX + 5;
                    int effectY;
                    if (ChatApp.layoutMode == 2) {
                        effectY = labelY + 10 + this.mapOffsetY;
                    } else {
                        effectY = labelY + 16 - ChatApp.lineHeight + this.mapOffsetY;
                    }
                    effect.paint(gfx, actor.frameIds, effectX, effectY, layer, ChatApp.frameCount);
                }
            }
        }

        // An <r>anim move is applied once per frame and the array is kept, so the NPC keeps moving
        // toward its target for as long as the field is set.
        if (this.animParams != null) {
            this.updateNpcPos(this.animParams, false);
        }

        // The hint blinks on a six-frame cycle: it shows on frames where frameCount / 3 is even,
        // so three frames on and three off.
        if (this.showHints && this.actionQueue != null && ChatApp.frameCount / 3 % 2 == 0) {
            gfx.setClip(ChatApp.screenWidth / 2 - 20, 5, 41, 20);
            gfx.drawImage(this.dialogImage, ChatApp.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (this.overlayName != null) {
            ChatApp.drawNamedImage(gfx, this.overlayName, 0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        }
        gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);

        // The popup is looked up only when the player stands on a whole cell, so it keeps its last
        // value while the player is between cells.
        if (player != null && player.x2 % 2 == 0 && player.y2 % 2 == 0) {
            this.popupText = this.lookupPopup(player.x2, player.y2);
            if (this.popupText == null) {
                this.textScroll = 0;
            }
        }

        if (this.popupText != null) {
            int strWidth = ChatApp.font.stringWidth(this.popupText);
            // Wide text scrolls left one pixel per frame inside a full-width box and wraps every
            // strWidth pixels. Narrower text is centred in a box 26 pixels wider than the text.
            if (strWidth > ChatApp.screenWidth - 30) {
                ++this.textScroll;
                ChatApp.ui.drawBox(gfx, 0, ChatApp.screenHeight / 3 - ChatApp.lineHeight - 3, ChatApp.screenWidth, ChatApp.lineHeight + 6);
                gfx.setColor(16777215);
                gfx.setClip(5, ChatApp.screenHeight / 3 - ChatApp.lineHeight - 3, ChatApp.screenWidth - 10, ChatApp.lineHeight + 6);
                gfx.drawString(this.popupText, 15 - this.textScroll % strWidth, ChatApp.screenHeight / 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                ChatApp.ui.drawBox(gfx, ChatApp.screenWidth / 2 - strWidth / 2 - 13,
                        ChatApp.screenHeight / 3 - ChatApp.lineHeight - 3, strWidth + 26, ChatApp.lineHeight + 6);
                gfx.setColor(16777215);
                gfx.drawString(this.popupText, ChatApp.screenWidth >> 1, ChatApp.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (waitCountdown > 0) {
            // The first * in the label shows the seconds left, rounded up. Example: a countdown of
            // 25 gives 25 / 10 + 1 = 3.
            StringBuffer waitText = new StringBuffer(this.waitLabel);
            int starPos = this.waitLabel.indexOf("*");
            if (starPos != -1) {
                waitText.deleteCharAt(starPos);
                waitText.insert(starPos, waitCountdown / 10 + 1);
            }

            ChatApp.drawNamedImage(gfx, "tou7", 0, ChatApp.screenHeight * 3 / 4 - 20, ChatApp.screenWidth, 25);
            gfx.setColor(0);
            gfx.drawString(waitText.toString(), ChatApp.screenWidth / 2 + 1, ChatApp.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
            gfx.setColor(16777215);
            gfx.drawString(waitText.toString(), ChatApp.screenWidth / 2, ChatApp.screenHeight * 3 / 4 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            gfx.drawImage(ChatApp.loadImage("jd0"), ChatApp.screenWidth / 2, ChatApp.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            // The bar fills as the countdown drops, with a clip width of (total - left) * 87 /
            // total. Example: total 30 with 15 left gives 43 pixels of jd1 drawn over jd0.
            gfx.setClip(ChatApp.screenWidth / 2 - 43, 0, (waitTotal - waitCountdown) * 87 / waitTotal, ChatApp.screenHeight);
            gfx.drawImage(ChatApp.loadImage("jd1"), ChatApp.screenWidth / 2, ChatApp.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            --waitCountdown;
        } else if (this.pendingWait != null) {
            waitCountdown = -1;
            ChatApp.sendCommand(this.pendingWait);
            ChatApp.busy = false;
            this.waitLabel = null;
            this.pendingWait = null;
        }

        // Speech bubbles sit above each visible actor and above its effect animation. When a
        // second line exists, the box height is fixed at 40.
        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            int bubbleY = actor.y2 * 8 - this.scrollY + this.mapOffsetY - actor.spriteHeight;
            int bubbleX = actor.x2 * 8 - this.scrollX + this.mapOffsetX;
            if (bubbleX >= -actor.spriteWidth && bubbleX <= viewWidth && bubbleY >= 0 && bubbleY <= viewHeight) {
                if (actor.speechLayouts != null) {
                    int boxX = bubbleX - actor.speechLayouts[0].lineWidth / 2 + 8;
                    // The box is kept at least 5 pixels from the left edge and 9 pixels from the
                    // right edge.
                    if (boxX < 5) {
                        boxX = 5;
                    }

                    if (boxX > ChatApp.screenWidth - actor.speechLayouts[0].lineWidth - 9) {
                        boxX = ChatApp.screenWidth - actor.speechLayouts[0].lineWidth - 9;
                    }

                    int effectHeight = 0;
                    if (actor.effectId != -1 && Actor.lookupAnimation(actor.effectId) != null) {
                        effectHeight = Actor.lookupAnimation(actor.effectId).height + 2;
                    }

                    gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
                    int boxHeight;
                    if (actor.speechLayouts[1] == null) {
                        boxHeight = actor.speechLayouts[0].lineHeight;
                    } else {
                        boxHeight = 40;
                    }
                    gfx.setColor(16777215);
                    gfx.fillRoundRect(boxX - 4, bubbleY - effectHeight - boxHeight - 4, actor.speechLayouts[0].lineWidth + 8, boxHeight + 4, 8, 8);
                    gfx.setColor(0);
                    gfx.drawRoundRect(boxX - 4, bubbleY - effectHeight - boxHeight - 4, actor.speechLayouts[0].lineWidth + 8, boxHeight + 4, 8, 8);
                    int lineY = 0;

                    for (int line = 0 ; line < 2 && actor.speechLayouts[line] != null ; ++line) {
                        actor.speechLayouts[line].draw(gfx, 16777215, boxX, bubbleY - effectHeight - boxHeight + lineY, false);
                        lineY += actor.speechLayouts[line].lineHeight;
                    }

                    // The sa image is drawn just below the box, centred 8 pixels right of the
                    // actor's pixel x.
                    gfx.drawImage(ChatApp.loadImage("sa"),
                            actor.x2 * 8 - this.scrollX + 8 + this.mapOffsetX, bubbleY - effectHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    actor.speechLayouts = null;
                }
            }
        }

        this.drawHud(gfx);

        // flowerFrames counts in tenths of frames: a value of 3 keeps the animation on screen for
        // about 30 frames.
        if (this.flowerFrames >= 1) {
            drawAnimation(gfx, this.flowerId, this.flowerX, this.flowerY, this.flowerSequence);
            if (ChatApp.frameCount % 10 == 0) {
            --this.flowerFrames;
            }
        }

    }


    /**
     * Feeds each queued item to parsePacket (byte arrays) or handleCommand (strings). A result of
     * 0 leaves the item queued, and any other result removes it. A negative result also stops the
     * loop and is returned: -1 while a map is awaited, -2 when a battle starts. A pending map is
     * applied first; until cachedMapName and cachedMap are both set, the call returns -1 and
     * touches no item.
     */
    public final byte processMessages(Vector messages) {


        int messageIdx;
        byte returnCode;

        if (ChatApp.mapPending) {
            if (ChatApp.cachedMapName == null || ChatApp.cachedMap == null) {
                return -1;
            }

            this.applyMap(ChatApp.cachedMap);

            ChatApp.clearCache();
            ChatApp.mapPending = false;
        }

        for (messageIdx = 0; messageIdx < messages.size(); ++messageIdx) {
            Object messageObj = messages.elementAt(messageIdx);
            if (messageObj.getClass().isArray()) {
                returnCode = this.parsePacket((byte[])messageObj);
            } else {
                returnCode = this.handleCommand((String)messageObj);
            }

            if (returnCode != 0) {
                if (messages.size() > messageIdx) {
                    messages.removeElementAt(messageIdx);
                }

                if (returnCode < 0) {
                    return returnCode;
                }

                // Stepping back keeps the index on the item that moved into the removed slot.
                --messageIdx;
            }
        }

        return 0;
    }

    /**
     * Handles one text command and returns 1 to remove it, 0 to leave it queued, or -2 for combat.
     * Each <r> form reads its arguments at a fixed offset after its tag. Unknown <r> commands are
     * removed without effect, and plain text stays in the queue.
     */
    private byte handleCommand(String command) {

        // While a wait countdown runs, every command except <r>walk stays queued for a later call.
        if (waitCountdown > 0 && !command.startsWith("<r>walk")) {
            return 0;
        } else if (command.startsWith("<a>")) {
            // The first <a> line starts story mode: it creates the queue, loads the hint image and
            // sets the delay to -1.
            if (this.actionQueue == null) {
                ChatApp.inStory = true;
                this.actionQueue = new Vector();
                this.dialogImage = ChatApp.loadImage("dh");
                ChatApp.delay = -1;
            }

            this.actionQueue.addElement(command);
            return 1;
        } else if (command.startsWith("<cid")) {
            ChatApp.chatName = command.substring(5);
            ChatApp.chatCode = 0;

            // chatCode is the sum of the name's char values. Example: ab gives 97 + 98 = 195.
            for (int i = 0 ; i < ChatApp.chatName.length() ; ++i) {
                ChatApp.chatCode += ChatApp.chatName.charAt(i);
            }

            return 1;
        } else if (command.startsWith("<r>bird")) {
            return 1;
        } else if (command.startsWith("<r>tns")) {
            // The arguments from index 7 are comma-separated key|text pairs, and each pair adds an
            // Integer key and its text. Example: 12|Gate gives key 12, which shows on trigger
            // codes 1200 to 1299.
            this.tnsPairs = new Vector();
            GraphicsUtil.setSource(command, 7, ",");

            String token;
            while ((token = GraphicsUtil.nextToken()) != null) {
                int barPos = token.indexOf("|");
                this.tnsPairs.addElement(new Integer(Integer.parseInt(token.substring(0, barPos))));
                this.tnsPairs.addElement(token.substring(barPos + 1));
            }

            return 1;
        } else if (command.startsWith("<r>wait")) {
            // Arguments from index 8: seconds, the command to send at the end, and the label.
            // Example: 3 seconds gives a countdown of 30 frames.
            GraphicsUtil.setSource(command, 8, ",");
            waitCountdown = GraphicsUtil.nextInt() * 10;
            waitTotal = waitCountdown;
            this.pendingWait = GraphicsUtil.nextToken();
            this.waitLabel = GraphicsUtil.nextToken();
            ChatApp.delay = -1;
            ChatApp.busy = true;
            return 1;
        } else if (command.equals("<r>stop")) {
            this.moveState = -4;
            return 1;
        } else if (command.equals("<r>noenter")) {
            ChatApp.busy = false;
            ChatApp.delay = -1;
            ChatApp.ui.transition.startTimedTransition(0, false);
            return 1;
        } else if (command.equals("<r>cnt")) {
            ChatApp.busy = false;
            ChatApp.delay = -1;
            ChatApp.ui.transition.redraw = false;
            return 1;
        } else if (command.startsWith("<r>intros")) {
            Actor.loadIntros(command);
            return 1;
        } else if (command.startsWith("<r>npc")) {
            int colonPos = command.indexOf(":");
            Actor npc;
            // If nothing follows the colon, the NPC's text is cleared.
            if ((npc = this.findActor(Integer.parseInt(command.substring(7, colonPos)))) != null) {
                if (colonPos == command.length() - 1) {
                    npc.npcText = null;
                } else {
                    npc.npcText = command.substring(colonPos + 1);
                }
            }

            return 1;
        } else if (command.startsWith("<r>auto")) {
            // The flag is the character right after <r>auto and a space.
            if (command.charAt(8) == '1') {
                ChatApp.autoBattle = true;
            } else {
                ChatApp.autoBattle = false;
            }

            return 1;
        } else if (command.startsWith("<r>turn")) {
            // Each comma-separated id from index 8 marks an actor that turns randomly while it is
            // not stepped.
            GraphicsUtil.setSource(command, 8, ",");

            String token;
            while ((token = GraphicsUtil.nextToken()) != null) {
                Actor npc;
                if ((npc = this.findActor(Integer.parseInt(token))) != null) {
                    npc.turnReady = true;
                }
            }

            return 1;
        } else if (command.startsWith("<r>walk")) {
            // The id is cast to short to match Actor.id. The camera and the cached map then
            // re-centre on the new actor.
            this.playerId = (short)Integer.parseInt(command.substring(8));
            player = this.findActor(this.playerId);
            if (player != null) {
                this.centerOn(player);
            }

            this.moveState = 0;
            return 1;
        } else if (command.startsWith("<r>follow")) {
            this.playerId = (short)Integer.parseInt(command.substring(10));
            player = this.findActor(this.playerId);
            if (player != null) {
                this.centerOn(player);
            }

            this.moveState = -3;
            return 1;
        } else if (command.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(command.substring(11));
            return 1;
        } else if (command.startsWith("<r>killcycle ")) {
            // Stores value * 1000 / 150 using integer division. Example: 3 gives 20.
            killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        } else if (command.startsWith("<r>combat")) {
            // With no redraw pending, a timed transition of random kind 2 to 4 starts. Otherwise
            // the current phase is restarted with argument 6.
            if (!ChatApp.ui.transition.redraw) {
                ChatApp.ui.transition.startTimedTransition(Math.abs(ChatApp.random.nextInt() % 3) + 2, false);
            } else {
                ChatApp.delay = -1;
                ChatApp.ui.transition.startTransition(ChatApp.ui.transition.phase, 6);
            }

            BattleScreen battle = new BattleScreen();
            ChatApp.session.title = null;
            battle.ownerId = (short)Integer.parseInt(command.substring(10));
            Graphics bufferGfx = null;
            // When the view size is known, the camera moves to the map centre and the full map
            // plus its overlay cells is rendered into backBuffer, which becomes the battle
            // background. tou5 is then drawn over it.
            if (viewWidth > 0 && viewHeight > 0) {
                this.setCamera(this.mapCols / 2 * 16 - viewWidth / 2,
                        this.mapRows / 2 * 16 - viewHeight / 2);
                this.renderMap(this.scrollX, this.scrollY);
                battle.background = backBuffer;
                bufferGfx = battle.background.getGraphics();
                this.drawOverlayCells(bufferGfx, this.scrollX / 16 - 1, (this.scrollX + viewWidth) / 16 + 1,
                        this.scrollY / 16 - 1, (this.scrollY + viewHeight) / 16 + 1);
            }

            ChatApp.drawNamedImage(bufferGfx, "tou5", this.mapOffsetX, this.mapOffsetY, viewWidth, viewHeight);
            ChatApp.pendingBattle = battle;

            int battleIdx;
            // Session entries other than the owner are dropped, and the return value -2 stops
            // processMessages.
            for (battleIdx = 0; battleIdx < ChatApp.session.messages.size(); ++battleIdx) {
                if (!ChatApp.session.messages.elementAt(battleIdx).equals(ChatApp.session.owner)) {
                    ChatApp.session.messages.removeElementAt(battleIdx);
                    --battleIdx;
                }
            }

            return -2;
        } else if (command.startsWith("<r>hide")) {
            this.setNpcVisible(command, (byte)0);
            return 1;
        } else if (command.startsWith("<r>show")) {
            this.setNpcVisible(command, (byte)1);
            return 1;
        } else if (command.startsWith("<r>anim")) {
            // <r>anim reads four comma-separated ints from index 8 into animParams.
            this.parseAnimParams(command);
            return 1;
        } else if (command.startsWith("<r>exp")) {
            GraphicsUtil.setSource(command, 7, ",");

            try {
                Integer.parseInt(GraphicsUtil.nextToken());
                Integer.parseInt(GraphicsUtil.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return 1;
        } else if (command.startsWith("<r>path ")) {
            // The format is <r>path col,row in cells, and the route runs from the player's current
            // cell.
            int targetCol = Integer.parseInt(command.substring(command.indexOf(" ") + 1, command.indexOf(",")));
            int targetRow = Integer.parseInt(command.substring(command.indexOf(",") + 1, command.length()));
            int startCol = player.x2 / 2;
            int startRow = player.y2 / 2;
            if (!this.isMapCell(targetCol, targetRow)) {
                return 1;
            }
            if (this.passable[targetRow][targetCol] == 0) {
                ChatApp.messages.addElement("<pmg>此区域不能通过");
            } else {
                Vector path = this.pathFinder.findPath(startRow, startCol, targetRow, targetCol);
                if (path != null) {
                    this.pathCells.removeAllElements();
                    this.pathCells = path;
                    this.pathPos.first = startCol * 16;
                    this.pathPos.second = startRow * 16;
                }
            }

            return 1;
        } else if (command.startsWith("<r>flower")) {
            GraphicsUtil.setSource(command.substring(10), 0, ",");
            this.flowerId = Integer.parseInt(GraphicsUtil.nextToken());
            // x and y arrive in cells and are converted to pixels here.
            this.flowerX = Integer.parseInt(GraphicsUtil.nextToken()) * 16;
            this.flowerY = Integer.parseInt(GraphicsUtil.nextToken()) * 16;
            this.flowerSequence = Integer.parseInt(GraphicsUtil.nextToken());
            this.flowerFrames = Integer.parseInt(GraphicsUtil.nextToken());
            int anchorId = Integer.parseInt(GraphicsUtil.nextToken());
            Actor anchor;
            // With an anchor actor, a position within one sprite of a screen edge is moved inward
            // by the anchor's sprite size; otherwise y is raised by the sprite height. Example:
            // with an anchor height of 32, a y of 16 becomes 32.
            if (anchorId != -1 && (anchor = this.findActor(anchorId)) != null) {
                if (this.flowerX >= 0 && this.flowerX <= anchor.spriteWidth) {
                    this.flowerX = anchor.spriteWidth;
                    this.flowerY -= anchor.spriteHeight;
                } else if (this.flowerX >= ChatApp.screenWidth - anchor.spriteWidth && this.flowerX <= ChatApp.screenWidth) {
                    this.flowerX = ChatApp.screenWidth - anchor.spriteWidth;
                    this.flowerY -= anchor.spriteHeight;
                }

                if (this.flowerY >= 0 && this.flowerY <= anchor.spriteHeight) {
                    this.flowerY = anchor.spriteHeight;
                } else if (this.flowerY >= ChatApp.screenHeight - anchor.spriteHeight && this.flowerY <= ChatApp.screenHeight) {
                    this.flowerY = ChatApp.screenHeight - anchor.spriteHeight;
                } else {
                    this.flowerY -= anchor.spriteHeight;
                }
            }

            return 1;
        } else {
            // Unknown <r> commands return 1 and are dropped; anything else returns 0 and stays
            // queued.
            return (byte)(command.startsWith("<r>") ? 1 : 0);
        }
    }

    /**
     * Applies one binary packet. Bytes 0-1 give a big-endian body length, and the packet is
     * ignored unless it holds at least that many bytes plus two. Byte 2 is the type, and the body
     * is read from byte 3 with readVarInt and readString. Every packet returns 1, except a map
     * packet whose map must first be fetched: that one returns -1, which stops processMessages
     * until the map arrives.
     */
    private byte parsePacket(byte[] packet) {

        if (packet.length < 3) {
            return 1;
        } else if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
            return 1;
        } else {
            this.parsePos = 3;
            if (packet[2] == 1) {
                // Byte 3 is the name length plus 128. A zero length byte or a packet shorter than
                // seven bytes is ignored.
                if (packet[this.parsePos] == 0 || packet.length < 7) {
                    return 1;
                }

                String mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim();

                if ("".equals(mapName)) {
                    return 1;
                }


                this.dirty = true;
                this.tnsPairs = new Vector();
                // The last two characters of the name are replaced by sj to form the map resource
                // name.
                mapName = new StringBuffer().append(mapName.substring(0, mapName.length() - 2)).append("sj").toString();
                // a map that arrived goes to the loader under its own name, so the loader serves it
                // only for that name
                ChatApp.clearCache();
                byte[] mapData = (byte[])ChatApp.mapLoader.load(mapName, ChatApp.frameCount);

                // A missing map is requested with #map 60 <name>. mapPending then makes
                // processMessages apply ChatApp.cachedMap once it has arrived.
                if (mapData == null) {
                    ChatApp.sendCommand(new StringBuffer().append("#map 60 ").append(mapName).toString());
                    ChatApp.mapPending = true;
                    ChatApp.delay = 60;
                    return -1;
                } else {
                    this.applyMap(mapData);
                }
            } else if (packet[2] == 4) {

                // Actor records repeat while more than six bytes remain. Each record holds a name,
                // an animation id or frame list, a direction, an id, a column and a row.
                while (this.parsePos < packet.length - 6) {
                    int[] frameIds = null;
                    String charName = this.readString(packet, this.parsePos);
                    int animationId = this.readVarInt(packet, this.parsePos);
                    // values above 65500 announce a list of that many extra codes
                    if (animationId > 65500) {
                        // Example: a value of 65503 announces three frame ids, and the first of
                        // them becomes the animation id.
                        frameIds = new int[animationId - 65500];

                        for (int i = 0 ; i < frameIds.length ; ++i) {
                            // Frame ids are truncated to short, so values above 32767 become
                            // negative.
                            frameIds[i] = (short)this.readVarInt(packet, this.parsePos);
                        }

                        animationId = frameIds[0];
                    }

                    byte facing;
                    // Direction codes pass through mapDirection, so a code of 0 arrives as facing
                    // 3.
                    if ((facing = mapDirection(this.readVarInt(packet, this.parsePos))) == 0) {
                        facing = 1;
                    }

                    short actorId = (short)this.readVarInt(packet, this.parsePos);
                    int tileX = this.readVarInt(packet, this.parsePos);
                    int tileY = this.readVarInt(packet, this.parsePos);
                    this.spawnActor(charName, animationId, facing, actorId, tileX, tileY, frameIds);
                }
            } else if (packet[2] == 5) {

                // Type 5 skips one leading value, then reads (actor id, value) pairs and appends
                // each value as decimal text to that actor's popup. Example: values 1 and then 2
                // leave 12.
                this.readVarInt(packet, this.parsePos);

                while (this.parsePos < packet.length) {
                    short actorId = (short)this.readVarInt(packet, this.parsePos);
                    byte value = (byte)this.readVarInt(packet, this.parsePos);
                    Actor popupActor;
                    if ((popupActor = this.findActor(actorId)) != null) {
                        if (popupActor.popupText == null) {
                            popupActor.popupText = "";
                        }

                        popupActor.popupText = new StringBuffer().append(popupActor.popupText).append(value).toString();
                    }
                }
            } else if (packet[2] == 6) {

                // Each value is an actor id to remove; only the first match for each id is
                // removed.
                while (this.parsePos < packet.length) {
                    this.removeActor(this.readVarInt(packet, this.parsePos));
                }
            } else if (packet[2] == 7) {

                int actorId = this.readVarInt(packet, this.parsePos);
                byte cellX = (byte)this.readVarInt(packet, this.parsePos);
                byte cellY = (byte)this.readVarInt(packet, this.parsePos);
                // The two values after the cell are read and ignored.
                this.readVarInt(packet, this.parsePos);
                this.readVarInt(packet, this.parsePos);
                byte direction = (byte)this.readVarInt(packet, this.parsePos);
                byte facing = mapDirection(direction);
                Actor moved;
                if ((moved = this.findActor(actorId)) != null) {
                    // A cell of (-1, -1) keeps the actor where it is and only turns it.
                    if (cellX != -1 || cellY != -1) {
                        setActorCell(moved, cellX, cellY);
                    }

                    moved.facing = facing;
                    // Moving the controlled actor re-centres the camera and re-renders the whole
                    // cached map.
                    if (moved == player) {
                        this.centerOn(moved);
                    }
                }
            } else if (packet[2] == 13) {

                Actor labelActor;
                if ((labelActor = this.findActor(this.readVarInt(packet, this.parsePos))) != null) {
                    labelActor.setLabel(this.readString(packet, this.parsePos));
                }
            } else if (packet[2] == 15) {

                Actor mover = this.findActor(this.readVarInt(packet, this.parsePos));
                Actor target = this.findActor(this.readVarInt(packet, this.parsePos));
                this.readVarInt(packet, this.parsePos);
                this.readVarInt(packet, this.parsePos);
                byte facing = (byte)this.readVarInt(packet, this.parsePos);
                if (mover != null && target != null) {
                    // Places the mover on the target's cell. The facing is used raw, without
                    // mapDirection.
                    setActorCell(mover, target.cellX, target.cellY);
                    mover.facing = facing;
                }
            } else if (packet[2] == 19) {

                Actor actor = this.findActor(this.readVarInt(packet, this.parsePos));
                int header = this.readVarInt(packet, this.parsePos);
                if (actor != null && header > 65500) {
                    int[] codes = new int[header - 65500];

                    for (int i = 0 ; i < codes.length ; ++i) {
                        codes[i] = this.readVarInt(packet, this.parsePos);
                    }

                    if (actor.frameIds == null) {
                        actor.frameIds = codes;
                    } else {
                        // 0xffff leaves the existing code unchanged
                        for (int i = 0 ; i < actor.frameIds.length && i < codes.length ; ++i) {
                            if ((codes[i] & 65535) != 65535) {
                                actor.frameIds[i] = codes[i];
                            }
                        }
                    }

                    // The first frame id also becomes the animation id.
                    actor.animationId = (short)actor.frameIds[0];
                }
            } else if (packet[2] == 23) {

                // Types 23, 25 and 27 patch cells in place. Type 23 sets bytes 0 and 1 (tile and
                // base), type 25 sets bytes 2 and 3, and type 27 sets byte 3. Cells that fail
                // isMapCell are skipped.
                while (this.parsePos < packet.length) {
                    byte col = (byte)this.readVarInt(packet, this.parsePos);
                    byte row = (byte)this.readVarInt(packet, this.parsePos);
                    byte tile = (byte)this.readVarInt(packet, this.parsePos);
                    byte base = (byte)this.readVarInt(packet, this.parsePos);
                    if (this.isMapCell(col, row)) {
                        this.tileData[(row * this.mapCols + col) * 4] = tile;
                        this.tileData[(row * this.mapCols + col) * 4 + 1] = base;
                    }
                }
            } else if (packet[2] == 25) {

                while (this.parsePos < packet.length) {
                    byte col = (byte)this.readVarInt(packet, this.parsePos);
                    byte row = (byte)this.readVarInt(packet, this.parsePos);
                    byte layer = (byte)this.readVarInt(packet, this.parsePos);
                    byte flags = (byte)this.readVarInt(packet, this.parsePos);
                    if (this.isMapCell(col, row)) {
                        this.tileData[(row * this.mapCols + col) * 4 + 2] = layer;
                        this.tileData[(row * this.mapCols + col) * 4 + 3] = flags;
                    }
                }
            } else if (packet[2] == 27) {

                while (this.parsePos < packet.length) {
                    byte col = (byte)this.readVarInt(packet, this.parsePos);
                    byte row = (byte)this.readVarInt(packet, this.parsePos);
                    byte flags = (byte)this.readVarInt(packet, this.parsePos);
                    if (this.isMapCell(col, row)) {
                        this.tileData[(row * this.mapCols + col) * 4 + 3] = flags;
                    }
                }
            } else if (packet[2] == 29) {

                while (this.parsePos < packet.length) {
                    byte col = (byte)this.readVarInt(packet, this.parsePos);
                    byte row = (byte)this.readVarInt(packet, this.parsePos);
                    short code = (short)this.readVarInt(packet, this.parsePos);
                    // A code for an existing cell is overwritten in place, and a new cell grows
                    // triggerCells by one four-byte entry. Example: code 1234 is 0x04D2, stored as
                    // bytes 0xD2 then 0x04.
                    boolean found = false;

                    for (int i = 0 ; i < this.triggerCells.length / 4 ; ++i) {
                        if (this.triggerCells[i * 4] == col && this.triggerCells[i * 4 + 1] == row) {
                            this.triggerCells[i * 4 + 2] = (byte)(code & 255);
                            this.triggerCells[i * 4 + 3] = (byte)(code >> 8 & 255);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        byte[] grown = new byte[this.triggerCells.length + 4];
                        System.arraycopy(this.triggerCells, 0, grown, 0, this.triggerCells.length);
                        grown[this.triggerCells.length] = col;
                        grown[this.triggerCells.length + 1] = row;
                        grown[this.triggerCells.length + 2] = (byte)(code & 255);
                        grown[this.triggerCells.length + 3] = (byte)(code >> 8 & 255);
                        this.triggerCells = grown;
                    }
                }
            } else if (packet[2] == 31) {

                Actor actor;
                if ((actor = this.findActor(this.readVarInt(packet, this.parsePos))) != null) {
                    // If the packet ends after the id, the actor's effect is cleared to -1.
                    // Otherwise the effect id, layer and text offset follow.
                    if (this.parsePos < packet.length) {
                        actor.effectId = (short)this.readVarInt(packet, this.parsePos);
                        actor.layer = (byte)this.readVarInt(packet, this.parsePos);
                        actor.textOffset = (byte)this.readVarInt(packet, this.parsePos);
                    } else {
                        actor.effectId = -1;
                    }
                }
            }

            return 1;
        }
    }

    /**
     * Advances the script by one frame and returns 0 while it runs, or -1 once no step is active
     * and the queue is empty. An active step in actionState counts down first; when no step is
     * active, the next lines are parsed until one of them starts a step. Kind 5 has no branch
     * here, so it stays active until renderMap clears actionState.
     */
    private byte advanceScript() {
        if (this.actionState != null) {
            if (this.actionState[0] == 1) {
                --this.actionState[1];
                // The previous shake offset is undone before a new one in -3 to 3 is chosen, so
                // offsets never accumulate. The last frame leaves the screen untranslated.
                ChatApp.screen.translate(-this.shakeX, -this.shakeY);
                this.shakeX = ChatApp.random.nextInt() % 4;
                this.shakeY = ChatApp.random.nextInt() % 4;
                if (this.actionState[1] == 0) {
                    this.actionState = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                } else {
                    ChatApp.screen.translate(this.shakeX, this.shakeY);
                }
            } else if (this.actionState[0] == 2) {
                if (this.actionState[1] <= 0) {
                    this.setCamera(this.actionState[2], this.actionState[3]);
                    this.actionState = null;
                } else {
                    // Each frame moves 1 / remaining of the distance. Example: panning from 0 to
                    // 90 over 3 frames gives 30, 60, then 90, and the next call, with 0 left, sets
                    // the exact target and ends the step.
                    int dx = this.actionState[2] - this.scrollX;
                    int dy = this.actionState[3] - this.scrollY;
                    this.setCamera(this.scrollX + dx / this.actionState[1],
                            this.scrollY + dy / this.actionState[1]);
                    --this.actionState[1];
                }
            } else if (this.actionState[0] == 3) {
                // A message step ends in one of two ways. When its frames run out, it clears every
                // session entry except the owner and unblocks input. It also ends as soon as the
                // session has no messages.
                --this.actionState[1];
                if (this.actionState[1] <= 0) {
                    for (int i = 0 ; i < ChatApp.session.messages.size() ; ++i) {
                        if (!ChatApp.session.messages.elementAt(i).equals(ChatApp.session.owner)) {
                            ChatApp.session.messages.removeElementAt(i);
                            --i;
                        }
                    }

                    ChatApp.session.blockInput = false;
                    this.actionState = null;
                }

                if (ChatApp.session.messages.size() == 0) {
                    this.actionState = null;
                }
            } else if (this.actionState[0] == 4) {
                --this.actionState[1];
                if (this.actionState[1] <= 0) {
                    this.actionState = null;
                }
            }
        }

        if (this.actionState != null) {
            return 0;
        } else if (this.actionQueue.size() <= 0) {
            // showHints is restored for the next script.
            this.showHints = true;
            if (this.endingTag == null) {
                ChatApp.sendCommand("storyend");
            } else {
                ChatApp.sendCommand(new StringBuffer().append("storyend ").append(this.endingTag).toString());
                this.endingTag = null;
            }

            ChatApp.inStory = false;
            this.setCamera(player.x2 * 8 - viewWidth / 2, player.y2 * 8 - viewHeight / 2);
            return -1;
        } else {
            // Lines that start no step, such as spawns, text or commands, run back to back in one
            // frame until a step begins or the queue empties.
            do {
                String entry = (String)this.actionQueue.firstElement();
                this.actionState = this.parseScriptLine(entry);
                this.actionQueue.removeElement(entry);
            } while (this.actionState == null && this.actionQueue.size() > 0);

            return 0;
        }
    }

    /**
     * Runs one <a> line, where character 3 picks the action and the arguments start at index 5; it
     * returns the step the line starts, or null. Steps come from s (text plus a wait), k (shake),
     * f and z (camera pans), a (server command with a transition) and w (delay). The rest act at
     * once: c spawns, n sets the ending tag, d removes, m and p set popups, l frees input, t sets
     * the skin, r sends a raw command and h hides hints.
     */
    private int[] parseScriptLine(String rawLine) {
                char cmdChar;
        int spacePos;
            // The format is s <frames> <text>, and text starting with <pmg goes to the panel. A
            // duration of 0 or less is stored as -1, which still ends on the first advance.
            if ((cmdChar = rawLine.charAt(3)) == 's') {
                spacePos = rawLine.indexOf(" ", 5);
                int duration = Integer.parseInt(rawLine.substring(5, spacePos));
                this.actionState = new int[2];
                this.actionState[0] = 3;
                this.actionState[1] = duration > 0 ? duration : -1;
                String msgText;
                if ((msgText = rawLine.substring(spacePos + 1)).startsWith("<pmg")) {
                    ChatApp.session.addPanelText(msgText);
                } else {
                    ChatApp.session.addText(msgText);
                }

                ChatApp.busy = false;
            } else if (cmdChar == 'k') {
                this.actionState = new int[4];
                this.actionState[0] = 1;
                // Frame count for the shake; values below 1 become 4.
                this.actionState[1] = Integer.parseInt(rawLine.substring(5));
                if (this.actionState[1] < 1) {
                    this.actionState[1] = 4;
                }

                this.shakeX = 0;
                this.shakeY = 0;
                this.actionState[2] = this.shakeX;
                ChatApp.busy = true;
            } else if (cmdChar == 'f' || cmdChar == 'z') {
                // The format is f|z <frames> <col> <row>. f centres the view on that cell, while z
                // moves by that many cells from the current scroll. Example with viewWidth 240: f
                // 8 10 5 targets x = 160 - 120 = 40.
                spacePos = rawLine.indexOf(" ", 5);
                this.actionState = new int[4];
                this.actionState[0] = 2;
                this.actionState[1] = Integer.parseInt(rawLine.substring(5, spacePos));
                if (this.actionState[1] < 1) {
                    this.actionState[1] = 4;
                }

                int secondSpace = rawLine.indexOf(" ", spacePos + 1);
                this.actionState[2] = Integer.parseInt(rawLine.substring(spacePos + 1, secondSpace));
                this.actionState[3] = Integer.parseInt(rawLine.substring(secondSpace + 1));
                if (cmdChar == 'z') {
                    this.actionState[2] = this.actionState[2] * 16 + this.scrollX;
                    this.actionState[3] = this.actionState[3] * 16 + this.scrollY;
                } else {
                    this.actionState[2] = this.actionState[2] * 16 - viewWidth / 2;
                    this.actionState[3] = this.actionState[3] * 16 - viewHeight / 2;
                }

                // When the target x differs from the current scroll, the pan keeps the current y,
                // so only x changes during that step.
                if (this.actionState[2] != this.scrollX) {
                    this.actionState[3] = this.scrollY;
                }

                ChatApp.busy = true;
            } else if (cmdChar == 'c') {
                spacePos = rawLine.indexOf(" ", 5);
                String name = rawLine.substring(5, spacePos);
                int secondSpace = rawLine.indexOf(" ", spacePos + 1);
                int animVal = Integer.parseInt(rawLine.substring(spacePos + 1, secondSpace));
                // The format is c <name> <anim> <dir> <id> <col> <row>; an anim of 0 copies the
                // player's animation.
                if (animVal == 0) {
                    animVal = player.animationId;
                }

                int thirdSpace = rawLine.indexOf(" ", secondSpace + 1);
                int dirVal = Integer.parseInt(rawLine.substring(secondSpace + 1, thirdSpace));
                int fourthSpace = rawLine.indexOf(" ", thirdSpace + 1);
                int idVal = Integer.parseInt(rawLine.substring(thirdSpace + 1, fourthSpace));
                int fifthSpace = rawLine.indexOf(" ", fourthSpace + 1);
                this.spawnActor(name, animVal, dirVal, idVal, Integer.parseInt(rawLine.substring(fourthSpace + 1, fifthSpace)),
                        Integer.parseInt(rawLine.substring(fifthSpace + 1)), null);
            } else if (cmdChar == 'n') {
                this.endingTag = rawLine.substring(5);
            } else if (cmdChar == 'd') {
                this.removeActor(Integer.parseInt(rawLine.substring(5)));
            } else if (cmdChar == 'm') {
                // The format is m <id> <text>, split at the last space, so the appended text
                // cannot itself contain a space.
                spacePos = rawLine.lastIndexOf(32);
                Actor speaker;
                if ((speaker = this.findActor(Integer.parseInt(rawLine.substring(5, spacePos)))) != null) {
                    if (speaker.popupText == null) {
                        speaker.popupText = "";
                    }

                    speaker.popupText = new StringBuffer().append(speaker.popupText)
                            .append(rawLine.substring(spacePos + 1)).toString();
                }

                ChatApp.busy = true;
            } else if (cmdChar == 'a') {
                // Sends ~t l with the rest of the line, starts transition 1, and opens step 5,
                // which lasts until renderMap clears it.
                ChatApp.sendCommand(new StringBuffer().append("~t l ").append(rawLine.substring(5)).toString());
                ChatApp.busy = true;
                this.actionState = new int[2];
                this.actionState[0] = 5;
                ChatApp.delay = 60;
                ChatApp.ui.transition.startTimedTransition(1, false);
            } else if (cmdChar == 'w') {
                this.actionState = new int[2];
                this.actionState[0] = 4;
                this.actionState[1] = Integer.parseInt(rawLine.substring(5));
                ChatApp.busy = true;
            } else if (cmdChar == 'p') {
                if (player == null) {
                    player = this.findActor(this.playerId);
                }

                if (player != null) {
                    if (player.popupText == null) {
                        player.popupText = "";
                    }

                    player.popupText = new StringBuffer().append(player.popupText).append(rawLine.substring(5)).toString();
                }

                ChatApp.busy = true;
            } else if (cmdChar == 'l') {
                ChatApp.busy = false;
            } else if (cmdChar == 't') {
                char skinId;
                if ((skinId = rawLine.charAt(5)) == '0') {
                    this.overlayName = null;
                    // Clearing the skin also drops three skin images from ChatApp.skinCache.
                    ChatApp.skinCache.remove("tou3");
                    ChatApp.skinCache.remove("tou7");
                    ChatApp.skinCache.remove("toua");
                } else {
                    this.overlayName = (new StringBuffer()).append("tou").append(skinId).toString();
                }
            } else if (cmdChar == 'r') {
                ChatApp.sendCommand(rawLine.substring(5));
            } else if (cmdChar == 'h') {
                this.showHints = false;
            }
        return this.actionState;
    }

    /**
     * Creates a visible actor standing on a whole cell: x2, y2 and their targets all equal cell *
     * 2, so it starts at rest. The sprite height comes from the actor's animation when it is known
     * and is 32 otherwise; the width is always 32.
     */
    private void spawnActor(String label, int animationId, int facing, int actorId, int tileX,
                                   int tileY, int[] frameIds) {
        Actor actor = new Actor();
        actor.visible = true;
        actor.setLabel(label);
        actor.animationId = (short)animationId;
        if (Actor.lookupAnimation(actor.animationId) != null) {
            actor.spriteHeight = Actor.lookupAnimation(actor.animationId).height;
        } else {
            actor.spriteHeight = 32;
        }

        actor.spriteWidth = 32;
        if (frameIds != null) {
            actor.frameIds = frameIds;
        }

        actor.facing = (byte)facing;
        actor.id = (short)actorId;
        actor.cellX = tileX;
        actor.cellY = tileY;
        actor.x2 = actor.cellX * 2;
        actor.y2 = actor.cellY * 2;
        actor.cellX2 = actor.x2;
        actor.cellY2 = actor.y2;
        // the top four bits of the id select the name colour
        if (actor.id < 0 || actor.id > 4096) {
            // Example: id 0x3005 gives palette index 3 and id 5.
            actor.color = paletteColor(actor.id >> 12 & 15);
            actor.id &= 4095;
        }

        this.actors.addElement(actor);
    }

    /**
     * Sets byte 10 of the npcTable entry for each comma-separated id after index 8: 0 hides that
     * NPC image in drawNpcs and 1 shows it. Only the first entry with a matching id is changed.
     */
    private void setNpcVisible(String command, byte state) {
        GraphicsUtil.setSource(command, 8, ",");

        String token;
        while ((token = GraphicsUtil.nextToken()) != null) {
            int npcId = Integer.parseInt(token);

            for (int i = 0 ; i < this.npcTable.length / 12 ; ++i) {
                if ((this.npcTable[12 * i + 11] & 255) == npcId) {
                    this.npcTable[12 * i + 10] = state;
                    break;
                }
            }
        }
    }

    private void parseAnimParams(String command) {
        this.animParams = new int[4];
        GraphicsUtil.setSource(command, 8, ",");

        for (int i = 0 ; i < this.animParams.length ; ++i) {
            this.animParams[i] = Integer.parseInt(GraphicsUtil.nextToken());
        }
    }

    /**
     * Moves the NPC entry whose id equals moveParams[0]. Mode 0 steps each axis 8 pixels toward
     * the target per call and stops once within 8 pixels, so the exact target is reached only on
     * multiples of 8. Example: x 100 heading for 125 goes 108, 116, 124 and stays there. Any other
     * mode, or snap, jumps straight to the target.
     */
    private void updateNpcPos(int[] moveParams, boolean snap) {
        int entryOffset = -1;

        for (int i = 0 ; i < this.npcTable.length / 12 ; ++i) {
            if ((this.npcTable[i * 12 + 11] & 255) == moveParams[0]) {
                entryOffset = i * 12;
                break;
            }
        }

        if (entryOffset == -1) {
            return;
        }

        int x = (this.npcTable[entryOffset + 4] & 255) + ((this.npcTable[entryOffset + 5] & 255) << 8);
        int y = (this.npcTable[entryOffset + 6] & 255) + ((this.npcTable[entryOffset + 7] & 255) << 8);
        if (moveParams[1] == 0 && !snap) {
            // move toward the target in steps of 8 pixels
            if (Math.abs(x - moveParams[2]) >= 8) {
                x += x > moveParams[2] ? -8 : 8;
            }

            if (Math.abs(y - moveParams[3]) >= 8) {
                y += y > moveParams[3] ? -8 : 8;
            }
        } else {
            x = moveParams[2];
            y = moveParams[3];
        }

        this.npcTable[entryOffset + 4] = (byte)(x & 255);
        this.npcTable[entryOffset + 5] = (byte)(x >> 8 & 255);
        this.npcTable[entryOffset + 6] = (byte)(y & 255);
        this.npcTable[entryOffset + 7] = (byte)(y >> 8 & 255);
    }

    /**
     * Paints the whole view for camera (x, y) into backBuffer, starting one cell outside each
     * edge. This clears needsRedraw, which lets drawMapCached draw. It also resets a positive
     * ChatApp.delay to -1 and clears actionState, which ends any running script step.
     */
    private void renderMap(int x, int y) {
        needsRedraw = false;
        this.backGraphics = backBuffer.getGraphics();
        this.backGraphics.setFont(ChatApp.font);
        this.backGraphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        int left = x / 16 - 1;
        int right = (x + viewWidth) / 16 + 1;
        int top = y / 16 - 1;
        int bottom = (y + viewHeight) / 16 + 1;

        for (int row = top ; row < bottom ; ++row) {
            if (row >= 0 && row < this.mapRows) {
                int cellY = row * 16 - y;

                for (int col = left ; col < right ; ++col) {
                    if (col >= 0 && col < this.mapCols) {
                        int cellX;
                        // dirty is cleared as soon as any cell is drawn.
                        if ((cellX = col * 16 - x) >= -16 && cellX <= viewWidth && cellY >= -16 && cellY <= viewHeight) {
                            this.dirty = false;

                            this.drawCell(this.backGraphics, col, row, cellX + this.mapOffsetX, cellY + this.mapOffsetY);
                        }
                    }
                }
            }
        }

        if (ChatApp.delay > 0) {
            ChatApp.delay = -1;
        }

        this.actionState = null;
    }

    /**
     * Blits the cached map, first updating it if the camera has moved since the last draw. The old
     * image is copied into backBuffer2, copied again inside the view clip shifted by the scroll
     * delta, and then only the newly exposed columns or rows are drawn before the buffers swap.
     * Example: lastScrollX 100 and scrollX 108 with viewWidth 240 narrow the column range to 21
     * and 22.
     */
    private void drawMapCached(Graphics gfx, int x1, int x2, int y1, int y2) {
        if (needsRedraw) {
            return;
        }
        if (this.scrollX != this.lastScrollX || this.scrollY != this.lastScrollY) {
            // The unclipped first copy keeps the pixels outside the view clip.
            this.altGraphics = backBuffer2.getGraphics();
            this.altGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.altGraphics.setClip(this.mapOffsetX, this.mapOffsetY, viewWidth, viewHeight);
            this.altGraphics.drawImage(backBuffer, this.lastScrollX - this.scrollX,
                    this.lastScrollY - this.scrollY, Graphics.TOP | Graphics.LEFT);
            // only the strip uncovered by the scroll is redrawn; a move on both axes redraws the view
            if (this.scrollX != this.lastScrollX && this.scrollY != this.lastScrollY) {
                this.lastScrollX = this.scrollX;
                this.lastScrollY = this.scrollY;
            }

            if (this.scrollX != this.lastScrollX) {
                if (this.lastScrollX - this.scrollX > 0) {
                    x2 = this.lastScrollX / 16;
                } else {
                    x1 = (this.lastScrollX + viewWidth) / 16;
                }

                this.lastScrollX = this.scrollX;
            }

            if (this.scrollY != this.lastScrollY) {
                if (this.lastScrollY - this.scrollY > 0) {
                    y2 = this.lastScrollY / 16;
                } else {
                    y1 = (this.lastScrollY + viewHeight) / 16;
                }

                this.lastScrollY = this.scrollY;
            }

            for (int row = y1; row <= y2; ++row) {
                if (row >= 0 && row < this.mapRows) {
                    int cellY = row * 16 - this.scrollY;

                    for (int col = x1; col <= x2; ++col) {
                        if (col >= 0 && col < this.mapCols) {
                            int cellX;
                            if ((cellX = col * 16 - this.scrollX) > -16 && cellX < viewWidth && cellY > -16 && cellY < viewHeight) {
                                this.drawCell(this.altGraphics, col, row, cellX + this.mapOffsetX, cellY + this.mapOffsetY);
                            }
                        }
                    }
                }
            }

            // Swapping makes the freshly drawn image current and leaves the old one to be drawn
            // over on the next scroll. The Graphics handles swap along with the images.
            Image temp = backBuffer;
            backBuffer = backBuffer2;
            backBuffer2 = temp;
            Graphics tempGraphics = this.backGraphics;
            this.backGraphics = this.altGraphics;
            this.altGraphics = tempGraphics;
        }

        gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        gfx.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one cell's base and, when byte 3 bit 128 is clear, its upper layer as well. Base
     * frames below 512 come from tileImages: frame 75 is sheet 1, slot 11, so the sheet is drawn
     * at (x - 48, y - 16) and clipped to 16 x 16. For frames of 512 and up, frame - 512 gives the
     * strip (divided by 16) and the offset within it (modulo 16) in bigTiles.
     */
    private void drawCell(Graphics gfx, int cellX, int cellY, int drawX, int drawY) {
        int cellOffset = (cellY * this.mapCols + cellX) * 4;
        int tileId;
        if ((tileId = this.tileData[cellOffset] & 15) < 15) {
            this.sprites[tileId].paint(gfx, drawX, drawY, this.tileData[cellOffset + 1], ChatApp.frameCount);
        } else {
            gfx.setClip(drawX, drawY, 16, 16);
            int baseIdx;
            if ((baseIdx = this.tileData[cellOffset + 1] & 255) < 255) {
                int frame;
                if ((frame = this.tileFrames[baseIdx]) >= 512) {
                    frame -= 512;
                    gfx.drawImage(this.bigTiles[frame / 16], drawX - 16 * (frame % 16), drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int slot = frame & 63;
                    gfx.drawImage(tileImages[frame >> 6], drawX - 16 * (slot % 8), drawY - 16 * (slot / 8), Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if ((this.tileData[cellOffset + 3] & 128) == 0) {
            this.drawOverlayCell(gfx, cellX, cellY, drawX, drawY, ChatApp.frameCount);
        }

    }

    /**
     * Draws each listed animated cell straight onto the frame, covering the still image taken from
     * the cache.
     */
    private void drawAnimatedCells(Graphics gfx) {
        int count = this.animatedCells.size();

        for (int i = 0 ; i < count ; ++i) {
            byte[] spot = (byte[])this.animatedCells.elementAt(i);
            int spotY = spot[1] * 16 - this.scrollY;
            int spotX;
            if ((spotX = spot[0] * 16 - this.scrollX) > -16 && spotX < viewWidth && spotY > -16 && spotY < viewHeight) {
                this.drawCell(gfx, spot[0], spot[1], spotX + this.mapOffsetX, spotY + this.mapOffsetY);
            }
        }

    }

    /**
     * Draws each NPC image whose visible flag is set and that overlaps the view. It is placed at
     * its map pixel position minus the scroll plus the centring offset, with the clip reset to the
     * whole screen before drawing.
     */
    private void drawNpcs(Graphics gfx) {
        for (int i = 0 ; i < this.npcTable.length / 12 ; ++i) {
            int entry = i * 12;
            if (this.npcTable[entry + 10] != 0) {
                int npcX = (this.npcTable[entry + 4] & 255) + ((this.npcTable[entry + 5] & 255) << 8) - this.scrollX;
                int npcY = (this.npcTable[entry + 6] & 255) + ((this.npcTable[entry + 7] & 255) << 8) - this.scrollY;
                if (npcX > -(this.npcTable[entry + 8] & 255) && npcX < viewWidth && npcY > -(this.npcTable[entry + 9] & 255) && npcY < viewHeight) {
                    gfx.setClip(npcX, npcY, this.npcTable[entry + 8] & 255, this.npcTable[entry + 9] & 255);
                    Image npcImage = (Image)this.imageCache.elementAt(this.npcTable[entry]);
                    gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
                    gfx.drawImage(npcImage, npcX + this.mapOffsetX, npcY + this.mapOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Repaints the upper layer of cells whose byte 3 bit 128 is set, so those tiles land over the
     * actors. The bounds here are inclusive.
     */
    private void drawOverlayCells(Graphics gfx, int x1, int x2, int y1, int y2) {
        for (int row = y1 ; row < y2 + 1 ; ++row) {
            if (row >= 0 && row < this.mapRows) {
                int cellY = row * 16 - this.scrollY;

                for (int col = x1 ; col < x2 + 1 ; ++col) {
                    if (col >= 0 && col < this.mapCols) {
                        int cellX;
                        if ((cellX = col * 16 - this.scrollX) > -16 && cellX < viewWidth && cellY > -16 && cellY < viewHeight && (this.tileData[(row * this.mapCols + col) * 4 + 3] & 128) > 0) {
                            this.drawOverlayCell(gfx, col, row, cellX + this.mapOffsetX, cellY + this.mapOffsetY, ChatApp.frameCount);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the upper layer entry from byte 2, skipping the value 255. Animated entries cycle
     * through tileAnim + 1 consecutive frames, changing every 2 frames. Example: first frame 100
     * with tileAnim 3 at frameCount 10 shows 100 + 10 / 2 % 4 = 101.
     */
    private void drawOverlayCell(Graphics gfx, int cellX, int cellY, int drawX, int drawY, int frameCount) {
        int cellOffset = (cellY * this.mapCols + cellX) * 4;
        int layerIdx;
        if ((layerIdx = this.tileData[cellOffset + 2] & 255) == 255) {
            return;
        }

        gfx.setClip(drawX, drawY, 16, 16);
        int frame;
        int slot;
        if (this.tileFrames[layerIdx] >= 512) {
            if (this.tileAnim[layerIdx] > 0) {
                frame = this.tileFrames[layerIdx] - 512 + frameCount / 2 % (this.tileAnim[layerIdx] + 1);
                gfx.drawImage(this.bigTiles[frame / 16], drawX - 16 * (frame % 16), drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                frame = this.tileFrames[layerIdx] - 512;
                gfx.drawImage(this.bigTiles[frame / 16], drawX - 16 * (frame % 16), drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.tileAnim[layerIdx] > 0) {
            frame = this.tileFrames[layerIdx] + frameCount / 2 % (this.tileAnim[layerIdx] + 1);
            slot = frame & 63;
            gfx.drawImage(tileImages[frame >> 6], drawX - 16 * (slot % 8), drawY - 16 * (slot / 8), Graphics.TOP | Graphics.LEFT);
        } else {
            frame = this.tileFrames[layerIdx];
            slot = frame & 63;
            gfx.drawImage(tileImages[frame >> 6], drawX - 16 * (slot % 8), drawY - 16 * (slot / 8), Graphics.TOP | Graphics.LEFT);
        }
    }


    private void drawActorSprite(Graphics gfx, Actor actor, int x, int y) {
        if (actor.visible && actor.animationId != -1) {
            // upper nibble of the tile byte shifts the sprite vertically
            int level;
            if ((level = this.tileData[(actor.cellX + actor.cellY * this.mapCols) * 4] >> 4 & 15) > 11) {
                level -= 15;
            }

            int spriteY = y + (16 - level);
            AnimationData anim;
            if ((anim = Actor.lookupAnimation(actor.animationId)) != null) {
                anim.paint(gfx, actor.frameIds, x, spriteY, actor.facing, ChatApp.frameCount);
                // spriteHeight is refreshed from the animation actually drawn, and name labels and
                // bubbles read it.
                actor.spriteHeight = anim.height;
                return;
            }

            if (ChatApp.frameCount > mapLoadFrame + 50) {
                AnimationData fallback = Actor.lookupAnimation(20);
                fallback.paint(gfx, new int[]{11, 201, 301, 0, 0, 0, 101}, x, spriteY, 0, ChatApp.frameCount);
                actor.spriteHeight = fallback.height;
            }
        }

    }

    /**
     * Draws each name together with a black copy one pixel down and right as a shadow. In layout
     * 0, the player shows a name and a label box, and other actors with id 1000 and up show names.
     * In layout 1, ids below 1000 show a name and a label, and the rest show names. Any other
     * layout draws nothing. The same height-nibble shift used for sprites applies here.
     */
    private void drawActorName(Graphics gfx, Actor actor, int x, int y) {
        if (this.tileData == null) {
            return;
        }

        int level = this.tileData[(actor.cellX + actor.cellY * this.mapCols) * 4] >> 4 & 15;
        if (level > 11) {
            level -= 15;
        }

        y += 12 - level;
        y -= actor.spriteHeight + ChatApp.lineHeight - 5;
        if (ChatApp.layoutMode == 0) {
            if (actor == player) {
                if (actor.name != null) {
                    ChatApp.drawText(gfx, x + 9, y + 1, actor.name, 0, Graphics.TOP | Graphics.HCENTER);
                    ChatApp.drawText(gfx, x + 8, y, actor.name, actor.color, Graphics.TOP | Graphics.HCENTER);
                }

                if (actor.labelBox.label != null) {
                    actor.labelBox.draw(gfx, 16777215, x + 8 - actor.labelBox.lineWidth / 2, y - ChatApp.lineHeight, false);
                }
            } else if (actor.id >= 1000 && actor.name != null) {
                ChatApp.drawText(gfx, x + 9, y + 1, actor.name, 0, Graphics.TOP | Graphics.HCENTER);
                ChatApp.drawText(gfx, x + 8, y, actor.name, actor.color, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (ChatApp.layoutMode == 1) {
            if (actor.id < 1000) {
                if (actor.name != null) {
                    ChatApp.drawText(gfx, x + 9, y + 1, actor.name, 0, Graphics.TOP | Graphics.HCENTER);
                    ChatApp.drawText(gfx, x + 8, y, actor.name, actor.color, Graphics.TOP | Graphics.HCENTER);
                }

                if (actor.labelBox.label != null) {
                    actor.labelBox.draw(gfx, 16777215, x + 8 - actor.labelBox.lineWidth / 2, y - ChatApp.lineHeight, false);
                }
            } else if (actor.name != null) {
                ChatApp.drawText(gfx, x + 9, y + 1, actor.name, 0, Graphics.TOP | Graphics.HCENTER);
                ChatApp.drawText(gfx, x + 8, y, actor.name, actor.color, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    /**
     * Loads a map and resets per-map movement state; a stop from <r>stop survives the change. The
     * transition is 0 when phase 1 is showing with redraw set, and 5 otherwise.
     */
    private void applyMap(byte[] mapData) {
        this.loadMap(mapData);
        if (this.moveState != -4) {
            this.moveState = 0;
        }

        this.moveKeyFrame = -1;
        ChatApp.session.lastAction = null;
        this.monsterId = 0;
        ChatApp.busy = false;
        if (ChatApp.ui.transition.phase == 1 && ChatApp.ui.transition.redraw) {
            ChatApp.ui.transition.startTimedTransition(0, false);
        } else {
            ChatApp.ui.transition.startTimedTransition(5, false);
        }

        this.flowerId = 0;
    }

    /**
     * Moves the actor one half cell toward its target, x before y, never past the map edge, and
     * always returns 2. Moving right sets facing 4 and moving left sets 2. A vertical move sets 4
     * when the actor faces 3 or 4, and 2 otherwise.
     */
    private byte stepActor(Actor actor) {
        if (actor.cellX2 < actor.x2) {
            if (actor.x2 <= 0) {
                return 2;
            }
            --actor.x2;
            actor.cellX = actor.x2 / 2;
        } else {
            if (actor.cellX2 > actor.x2) {
                if (actor.x2 < (this.mapCols - 1) * 2) {
                    ++actor.x2;
                    actor.cellX = actor.x2 / 2;
                    actor.facing = 4;
                }
                return 2;
            }
            if (actor.cellY2 < actor.y2) {
                if (actor.y2 > 0) {
                    --actor.y2;
                    actor.cellY = actor.y2 / 2;
                    if (actor.facing != 3 && actor.facing != 4) {
                        actor.facing = 2;
                        return 2;
                    }
                    actor.facing = 4;
                }
                return 2;
            }
            if (actor.cellY2 <= actor.y2 || actor.y2 >= (this.mapRows - 1) * 2) {
                return 2;
            }
            ++actor.y2;
            actor.cellY = actor.y2 / 2;
            if (actor.facing == 3 || actor.facing == 4) {
                actor.facing = 4;
                return 2;
            }
        }
        actor.facing = 2;
        return 2;
    }

    /**
     * Snaps an actor to a cell with no step left to walk, and empties any popup text it had.
     */
    private static byte setActorCell(Actor actor, int x, int y) {
        actor.cellX = x;
        actor.cellY = y;
        actor.x2 = x * 2;
        actor.y2 = y * 2;
        actor.cellX2 = actor.x2;
        actor.cellY2 = actor.y2;
        if (actor.popupText != null) {
            actor.popupText = "";
        }

        return 1;
    }

    private void removeActor(int actorId) {
        for (int i = 0 ; i < this.actors.size() ; ++i) {
            Actor actor;
            if ((actor = (Actor)this.actors.elementAt(i)).id == actorId) {
                this.actors.removeElementAt(i);
                break;
            }
        }

    }

    /**
     * Clamps the camera on each axis to the range 0 to (map size minus view size). Example: 30
     * columns allow scrollX from 0 to 480 - 240 = 240, and a map no wider than the screen pins it
     * at 0.
     */
    private void setCamera(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX > this.mapCols * 16 - viewWidth) {
            this.scrollX = this.mapCols * 16 - viewWidth;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY > this.mapRows * 16 - viewHeight) {
            this.scrollY = this.mapRows * 16 - viewHeight;
        }

    }

    /**
     * Renders the whole view after moving the camera and records that position as drawn, so the
     * next drawMapCached sees no scroll delta.
     */
    private void centerOn(Actor actor) {
        this.setCamera(actor.cellX * 16 - viewWidth / 2, actor.cellY * 16 - viewHeight / 2);
        this.renderMap(this.scrollX, this.scrollY);
        this.lastScrollX = this.scrollX;
        this.lastScrollY = this.scrollY;
    }

    /**
     * Also checks the cell's last byte against tileData's length, so a cell from a packet is used
     * only if it lies within the loaded data.
     */
    private boolean isMapCell(int col, int row) {
        return this.tileData != null && col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows
                && (row * this.mapCols + col) * 4 + 3 < this.tileData.length;
    }

    /**
     * Searches from the end of the list, so when ids repeat, the most recently added actor wins.
     */
    private Actor findActor(int actorId) {
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Actor candidate = (Actor)this.actors.elementAt(i);
            if (candidate.id == actorId) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Takes a half-cell position and talks to an actor with id 1000 or more on that cell, using
     * the same dialog or o 1 <id> handling as a tap. Only positions with both coordinates even, or
     * with x or y at most 2, are checked, and nothing happens while a path is being walked.
     */
    public final boolean talkToActorAt(int x, int y) {
        if (walkingPath) {
            return false;
        } else if ((x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)) {
            for (int i = 0 ; i < this.actors.size() ; ++i) {
                Actor actor;
                if ((actor = (Actor)this.actors.elementAt(i)).cellX == x / 2
                        && actor.cellY == y / 2 && actor.id >= 1000) {
                    String dialog = actor.takeDialog();
                    ChatApp.talkTarget = null;
                    this.moveKeyFrame = -1;
                    if (dialog != null) {
                        if (ChatApp.session.messages.size() == 0) {
                            ChatApp.messages.addElement(dialog);
                        }
                    } else {
                        ChatApp.busy = true;
                        ChatApp.sendCommand(new StringBuffer().
                                append("o 1 ").append(actor.id).toString());
                        ChatApp.delay = 60;
                    }

                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the trigger code at a half-cell position that fits the move direction, or 0. Codes
     * are read as short. Codes 1001 to 4999 fire from any direction. Codes 5000 to 19999 fire for
     * one direction only: 5000-5999 UP, 6000-7999 DOWN, 8000-11999 LEFT, and 12000 and up RIGHT.
     * Example: 6500 fires when moving DOWN; when moving UP the scan goes on and returns 0 if
     * nothing else matches.
     */
    public final int triggerCodeAt(int x, int y, int direction) {
        if ((x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)) {
            int col = x / 2;
            int row = y / 2;

            for (int i = 0 ; i < this.triggerCells.length / 4 ;
                 ++i) {
                if (this.triggerCells[i * 4] == col && this.triggerCells[i * 4 + 1] == row) {
                    int code;
                    if ((code = (short)((this.triggerCells[i * 4 + 2] & 255)
                            + ((this.triggerCells[i * 4 + 3] & 255) << 8))) > 1000
                            && code < 5000) {
                        return code;
                    }

                    if (code >= 5000 && code < 20000) {
                        if (direction == Canvas.RIGHT && code >= 12000) {
                            return code;
                        }

                        if (direction == Canvas.LEFT && code >= 8000 && code < 12000) {
                            return code;
                        }

                        if (direction == Canvas.DOWN && code >= 6000 && code < 8000) {
                            return code;
                        }

                        if (direction == Canvas.UP && code >= 5000 && code < 6000) {
                            return code;
                        }
                    }
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Uses the same position rule as talkToActorAt. It returns the <r>tns text whose key equals
     * code / 100 of the first trigger on that cell, or null when no trigger or key matches.
     */
    private String lookupPopup(int x, int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            int col = x / 2;
            int row = y / 2;
            if (this.triggerCells == null) {
                return null;
            } else {
                for (int i = 0 ; i < this.triggerCells.length / 4 ; ++i) {
                    if (this.triggerCells[i * 4] == col && this.triggerCells[i * 4 + 1] == row) {
                        int code = (this.triggerCells[i * 4 + 2] & 255)
                                + ((this.triggerCells[i * 4 + 3] & 255) << 8);

                        for (int j = 0 ; j < this.tnsPairs.size() ; j += 2) {
                            if (this.tnsPairs.elementAt(j).equals(new Integer(code / 100))) {
                                return (String)this.tnsPairs.elementAt(j + 1);
                            }
                        }

                        return null;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads one value at pos and moves parsePos past it. Example: the bytes 7F 34 12 give 0x1234 =
     * 4660 and advance three bytes. Any other byte is returned as a signed value, so 0x85 reads as
     * -123.
     */
    private int readVarInt(byte[] messageBytes, int pos) {
        // 127 marks a two-byte little-endian value that follows
        if (messageBytes[pos] == 127) {
            this.parsePos = pos + 3;
            return ((messageBytes[pos + 2] & 255) << 8) + (messageBytes[pos + 1] & 255);
        } else if (messageBytes[pos] >= 127) {
            return -1;
        } else {
            this.parsePos = pos + 1;
            return messageBytes[pos];
        }
    }

    /**
     * Reads a string whose first byte is its length plus 128. It decodes the following length - 1
     * bytes as UTF-8 and sets parsePos to byteIndex + length + 1. Example: a first byte of 0x85
     * gives length 5, four text bytes, and a move of six. Any failure returns an empty string and
     * leaves parsePos unchanged.
     */
    private String readString(byte[] msgBytes, int byteIndex) {
        try {
            int length;
            byte[] textBytes = new byte[(length = (msgBytes[byteIndex] & 255) - 128) - 1];
            System.arraycopy(msgBytes, byteIndex + 1, textBytes, 0, length - 1);
            this.parsePos = byteIndex + length + 1;
            return new String(textBytes, "UTF-8");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Maps an index to one of eight RGB name colours, wrapping with % 8, so 9 gives the same
     * colour as 1.
     */
    private static int paletteColor(int index) {
        int[] palette = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 0xFF};
        return palette[index % palette.length];
    }

    /**
     * Selection sort by y2, ascending, done in place on every frame.
     */
    private static void sortActors(Vector actorList) {
        int count = actorList.size();

        for (int i = 0; i < count - 1; i++) {
            int minIndex = i;
            Actor current = (Actor) actorList.elementAt(minIndex);

            for (int j = i + 1; j < count; j++) {
                Actor next = (Actor) actorList.elementAt(j);
                if (current.y2 > next.y2) {
                    current = next;
                    minIndex = j;
                }
            }

            if (i != minIndex) {
                Actor temp = (Actor) actorList.elementAt(i);
                actorList.setElementAt(current, i);
                actorList.setElementAt(temp, minIndex);
            }
        }
    }

    /**
     * Translates server direction codes to facings: 0, 2 and 6 become 3, 4 becomes 1, and all
     * other values pass through unchanged.
     */
    private static byte mapDirection(int msgDir) {
        switch (msgDir) {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte)msgDir;
        }
    }


    /**
     * Draws the status overlay: the session title at the top right, the HH:MM clock, an idle
     * marker, a blinking timer icon, party cards, an experience bar sized to the menu image width,
     * and soft-key labels when there is no party data. The experience bar and the soft-key labels
     * are skipped while a Pet is among the session messages.
     */
    private void drawHud(Graphics gfx) {
        gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        if (ChatApp.session.title != null) {
            int titleWidth = ChatApp.font.stringWidth(ChatApp.session.title);
            ChatApp.drawNamedImage(gfx, "tou7", ChatApp.screenWidth - titleWidth - 6, 0, titleWidth + 6, ChatApp.lineHeight);
            gfx.drawImage(this.titleImage, ChatApp.screenWidth - 11 - titleWidth, ChatApp.lineHeight - 6, 0);
            gfx.setColor(0);
            gfx.drawString(ChatApp.session.title, ChatApp.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
            gfx.setColor(16777215);
            gfx.drawString(ChatApp.session.title, ChatApp.screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT);
        }

        String hourPad = "";
        if (ChatApp.hour < 10) {
            hourPad = "0";
        }

        // Example: 9:05 shows as 09:05.
        String clockStr = (new StringBuffer()).append(hourPad).append(ChatApp.hour).append(":").toString();
        if (ChatApp.minute < 10) {
            clockStr = (new StringBuffer()).append(clockStr).append("0").toString();
        }

        clockStr = (new StringBuffer()).append(clockStr).append(ChatApp.minute).toString();
        ChatApp.drawText(gfx, ChatApp.screenWidth - 37, ChatApp.lineHeight + 5, clockStr, 0, -1);
        if (ChatApp.session.inIdle) {
            gfx.setFont(ChatApp.font);
            gfx.drawString("\u6302\u673a", ChatApp.screenWidth - 36, 2 * ChatApp.lineHeight + 5, Graphics.TOP | Graphics.LEFT);
        }

        if (ChatApp.session.timer.count > 0) {
            // Switches between icons 23 and 42 every four frames.
            if (ChatApp.frameCount % 8 > 3) {
                ChatApp.ui.drawIcon(gfx, ChatApp.screenWidth - 27, ChatApp.lineHeight + 10, 23);
            } else {
                ChatApp.ui.drawIcon(gfx, ChatApp.screenWidth - 27, ChatApp.lineHeight + 10, 42);
            }
        }

        boolean hasPet = false;

        for (int i = 0; i < ChatApp.session.messages.size(); ++i) {
            if (ChatApp.session.messages.elementAt(i) instanceof Pet) {
                hasPet = true;
                break;
            }
        }

        if (ChatApp.session.labels != null) {
            gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
            // Row 0, drawn when labels[0] is non-empty, is the main card at the top left with an
            // animated portrait. Row 1, if present, sits at x 80 with a still portrait. Rows 2
            // onward stack small cards starting at y 50, one every 35 pixels.
            if(ChatApp.session.labels[0].length()>0)this.drawPartyCard(gfx, 0, 0, ChatApp.session.labelData[0][0],
                    ChatApp.session.labelData[0][1], "" + ChatApp.session.labelData[0][2],
                    ChatApp.session.labelData[0][3], ChatApp.session.labelData[0][4]);
            if (ChatApp.session.labels.length > 1 && ChatApp.session.labels[1] != null) {
                this.drawPartyCard(gfx, 80, 0, ChatApp.session.labelData[1][0], -1,
                        "" + ChatApp.session.labelData[1][1], ChatApp.session.labelData[1][2],
                        ChatApp.session.labelData[1][3]);
            }

            int cardY = 0;

            for (int i = 2 ; i < ChatApp.session.labelData.length ; ++i) {
                this.drawPartyCardAlt(gfx, 0, 50 + cardY, ChatApp.session.labelData[i][0],
                        ChatApp.session.labelData[i][1], "" + ChatApp.session.labelData[i][2],
                        ChatApp.session.labelData[i][3], ChatApp.session.labelData[i][4]);
                cardY += 35;
            }

            if (hasPet) {
                return;
            }

            int expPct;
            // labelData[0][5] is the experience percentage, or -1 for none. The bar is drawn only
            // while the player is more than 60 pixels above the bottom of the screen.
            if ((expPct = ChatApp.session.labelData[0][5]) != -1 && player != null && !StarScreen.active
                    && player.y2 * 8 - this.scrollY < ChatApp.screenHeight - 60) {
                gfx.drawImage(this.shortMenuImage, (ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2,
                        ChatApp.screenHeight - this.shortMenuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                int barWidth;
                // Each menu width has its own bar offset and length. Example: at width 320, 50%
                // gives 50 * 210 / 100 = 105 pixels of expbar.
                if (this.shortMenuImage.getWidth() == 320) {
                    barWidth = expPct * 210 / 100;
                    gfx.setClip((ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 63,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 2, barWidth, 3);
                    gfx.drawImage(ChatApp.loadImage("expbar"),
                            (ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 63,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0 ; i < barWidth ; ++i) {
                        gfx.setColor(12087308);
                        gfx.drawLine(63 + i * 21, ChatApp.screenHeight - 33, 63 + i * 21, ChatApp.screenHeight - 33 + 6);
                    }
                } else if (this.shortMenuImage.getWidth() == 176) {
                    barWidth = expPct * 86 / 100;
                    gfx.setClip((ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 45,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 4, barWidth, 3);
                    gfx.drawImage(ChatApp.loadImage("expbar"),
                            (ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 45,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 4, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0 ; i < barWidth ; ++i) {
                        gfx.setColor(12087308);
                        gfx.drawLine(45 + i * 9, ChatApp.screenHeight - 28, 45 + i * 9, ChatApp.screenHeight - 28 + 6);
                    }
                } else if (this.shortMenuImage.getWidth() == 208) {
                    barWidth = expPct * 110 / 100;
                    gfx.setClip((ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 52,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 3, barWidth, 3);
                    gfx.drawImage(ChatApp.loadImage("expbar"),
                            (ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 52,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 3, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0 ; i < barWidth ; ++i) {
                        gfx.setColor(12087308);
                        gfx.drawLine(53 + i * 11, ChatApp.screenHeight - 29, 53 + i * 11, ChatApp.screenHeight - 29 + 6);
                    }
                } else {
                    barWidth = expPct * 130 / 100;
                    gfx.setClip((ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 59,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 3, barWidth, 3);
                    gfx.drawImage(ChatApp.loadImage("expbar"),
                            (ChatApp.screenWidth - this.shortMenuImage.getWidth()) / 2 + 59,
                            ChatApp.screenHeight - this.shortMenuImage.getHeight() + 3, Graphics.TOP | Graphics.LEFT);

                    for (int i = 0 ; i < barWidth ; ++i) {
                        gfx.setColor(12087308);
                        gfx.drawLine(59 + i * 13, ChatApp.screenHeight - 30, 59 + i * 13, ChatApp.screenHeight - 30 + 6);
                    }
                }
            }
        }

        if (!hasPet && ChatApp.session != null && ChatApp.session.labelData == null) {
            ChatApp.ui.drawButtons(gfx, "菜单", "系统", false);
        }

    }

    /**
     * Pads the number to three digits (7 becomes 007) and draws it, then darkens the missing part
     * of two bars from their right ends. Example: hp 60% blacks out (100 - 60) * 29 / 100 = 11
     * pixels ending at x + 63.
     */
    private void drawPartyCard(Graphics gfx, int xPos, int yPos, int logoIndex, int animSprite,
                               String number, int hpPct, int spPct) {
        while (number.length() < 3) {
            number = (new StringBuffer()).append("0").append(number).toString();
        }

        gfx.drawImage(this.b1Image, xPos, yPos, 0);
        AnimationData anim;
        if ((anim = Actor.lookupAnimation(logoIndex)) != null) {
            if (animSprite != -1) {
                this.cardFrameIds[0] = logoIndex;
                this.cardFrameIds[1] = animSprite;
                anim.paint(gfx, this.cardFrameIds, xPos + 20, yPos + 35, 0, 0);
            } else {
                anim.paint(gfx, null, xPos + 20, yPos + 35, 0, 0);
            }
        }

        this.drawDigits(gfx, xPos + 30, yPos + 35, number);
        gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        gfx.setColor(0);
        int barWidth = (100 - hpPct) * 29 / 100;
        gfx.fillRect(xPos + 63 - barWidth, yPos + 20, barWidth, 3);
        barWidth = (100 - spPct) * 26 / 100;
        gfx.fillRect(xPos + 60 - barWidth, yPos + 28, barWidth, 3);
    }

    /**
     * Draws a smaller card of the same form, with a 26-pixel hp bar and a 22-pixel sp bar, both
     * drawn from their right ends.
     */
    private void drawPartyCardAlt(Graphics gfx, int xPos, int yPos, int logoIndex, int animSprite,
                                  String number, int hpPct, int spPct) {
        while (number.length() < 3) {
            number = (new StringBuffer()).append("0").append(number).toString();
        }

        gfx.drawImage(this.b2Image, xPos, yPos, 0);
        AnimationData anim;
        if ((anim = Actor.lookupAnimation(logoIndex)) != null) {
            if (animSprite != -1) {
                this.cardFrameIds[0] = logoIndex;
                this.cardFrameIds[1] = animSprite;
                anim.paint(gfx, this.cardFrameIds, xPos + 12, yPos + 27, 0, 0);
            } else {
                anim.paint(gfx, null, xPos + 12, yPos + 27, 0, 0);
            }
        }

        this.drawDigits(gfx, xPos + 26, yPos + 4, number);
        gfx.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        gfx.setColor(0);
        int barWidth = (100 - hpPct) * 26 / 100;
        gfx.fillRect(xPos + 53 - barWidth, yPos + 14, barWidth, 2);
        barWidth = (100 - spPct) * 22 / 100;
        gfx.fillRect(xPos + 49 - barWidth, yPos + 21, barWidth, 2);
    }

    /**
     * Digits come from a strip that is 4 pixels per glyph. The digit 3 draws the strip at x - 12,
     * clipped to a 4 x 5 cell, and each digit advances 5 pixels.
     */
    private void drawDigits(Graphics gfx, int xPos, int yPos, String digits) {
        for (int i = 0 ; i < digits.length() ; ++i) {
            gfx.setClip(xPos, yPos, 4, 5);
            gfx.drawImage(this.digitsImage, xPos - 4 * (digits.charAt(i) - '0'), yPos, 0);
            xPos += 5;
        }

    }

    /**
     * An animation id of 0 means no animation, so nothing is drawn.
     */
    private static void drawAnimation(Graphics gfx, int animId, int x, int y, int sequence) {
        if (animId != 0) {
            Actor.lookupAnimation(animId).paint(gfx, null, x, y, sequence, ChatApp.frameCount);
        }

    }

}
