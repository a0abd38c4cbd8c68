/*
 * Holds one figure on the map or in battle: its name and title, a speech bubble of up to two
 * lines, its emote, and its position in half-cell units together with a target square. moveTo
 * checks one step against the loader's map size, triggers, other figures and tile flags before it
 * sets the target. step turns a queued popup into a 30-call bubble, counts the bubble down, and
 * reports whether the position still differs from the target. Static caches share animations,
 * sprite sheets and per-id intro texts among all figures.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public static LruCache animations = new LruCache();
    public static LruCache sprites = new LruCache();
    /**
     * Ids whose resource could not be read, one table for animations and the next for sprite
     * sheets; load returns null for them without reading the jar again.
     */
    private static Hashtable missingAnimations = new Hashtable();
    private static Hashtable missingSprites = new Hashtable();
    /**
     * Intro text per actor id, filled by loadIntros and read by takeDialog when the actor has no
     * npcText.
     */
    private static Hashtable intros = new Hashtable();

    public short id;
    public short animationId = -1;
    public int[] frameIds;
    public String name;
    public int color = 0xFFFFFF;
    public boolean visible;
    public int spriteHeight;
    public int spriteWidth;
    public byte facing;
    public int effectId = -1;

    public int posX;
    public int posY;
    public int homeX;
    public int homeY;
    public int stepX;
    public int stepY;
    public int hp;
    public int maxHp;
    public byte team;
    public byte frame;
    public int restFrame;
    public boolean guarding;
    public boolean selected;
    public int damageTimer;
    public int damageTaken;
    public int speechTimer;
    /**
     * One or two lines built by setSpeech; null means no bubble is shown.
     */
    public TextLayout[] speechLayouts;
    public int speechX = -1;
    public int speechY = -1;
    public int emoteType = -1;

    public TextLayout labelBox = new TextLayout();
    /**
     * x2,y2 is the position in half-cell units (2 per cell) and cellX2,cellY2 the target that
     * moveTo sets; step returns 2 while they differ.
     */
    public int x2;
    public int y2;
    public int cellX;
    public int cellY;
    public int cellX2;
    public int cellY2;
    public int lastDir;
    public byte layer;
    public byte textOffset;
    public String popupText;
    public String npcText;
    public boolean turnReady;

    public final void setLabel(String s) {
        // Text before the first '|' becomes the name and the rest becomes the title laid out in
        // labelBox; with no '|' or a null string, the whole string is the name and the title is
        // cleared. Example: "Wolf|Leader" gives the name "Wolf" and the title "Leader".
        int bar = s == null ? -1 : s.indexOf('|');
        if (bar == -1) {
            name = s;
            labelBox.label = null;
        } else {
            name = s.substring(0, bar);
            String title = s.substring(bar + 1);
            labelBox.parseText(title, 0, 1000, '0', '0');
            labelBox.label = title;
        }
    }

    public final void setSpeech(String text) {
        if (text == null) {
            text = "";
        }
        // At most two lines, each 100 wide; the second is built only if the first left text over,
        // so lines[1] may stay null.
        TextLayout[] lines = new TextLayout[2];
        int pos = 0;
        for (int i = 0; i < 2; i++) {
            if (i > 0 && pos >= text.length()) {
                break;
            }
            lines[i] = new TextLayout();
            pos = lines[i].parseText(text, pos, 100, i == 0 ? ';' : TextLayout.currentEscape, ';');
        }
        speechLayouts = lines;
    }

    public final void drawEmote(Graphics g, int x, int y) {
        AnimationData anim;
        // An effect animation takes precedence over the emote icon; an effect id with no resource
        // falls back to the icon.
        if (effectId != -1 && (anim = lookupAnimation(effectId)) != null) {
            anim.paint(g, null, x, y, 0, ChatApp.frameCount);
        } else if (emoteType >= 0) {
            g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
            ChatApp.ui.drawIcon(g, x - 1, y - 18, emoteType);
        }
    }

    public final int step(EncounterLoader loader) {
        // A queued popup becomes the bubble for 30 calls of step and is consumed.
        if (popupText != null && popupText.length() > 0) {
            setSpeech(popupText);
            speechTimer = 30;
            popupText = null;
        }
        // The timer only counts while it is positive, so 0 means no timed bubble; reaching 0 drops
        // the lines.
        if (speechTimer > 0 && --speechTimer == 0) {
            speechLayouts = null;
        }
        if (x2 != cellX2 || y2 != cellY2) {
            return 2;
        }
        // Facings 2 and 4 fold back to 1 and 3 once the target is reached.
        if (facing == 2) {
            facing = 1;
        } else if (facing == 4) {
            facing = 3;
        }
        return 0;
    }

    public final void moveTo(int dir, EncounterLoader loader, boolean check, boolean held, boolean force) {
        lastDir = dir;
        int dx = 0;
        int dy = 0;
        // Left and right set facing 1 or 3; up and down keep whichever side the actor already
        // faces; any other dir only records lastDir and the facing.
        if (dir == Canvas.LEFT) {
            facing = 1;
            dx = -2;
        } else if (dir == Canvas.RIGHT) {
            facing = 3;
            dx = 2;
        } else {
            facing = (byte)(facing >= 3 ? 3 : 1);
            if (dir == Canvas.UP) {
                dy = -2;
            } else if (dir == Canvas.DOWN) {
                dy = 2;
            } else {
                return;
            }
        }
        int destX2 = x2 + dx;
        int destY2 = y2 + dy;
        // Half-units to cells: x2 = 6 is column 3.
        int col = destX2 / 2;
        int row = destY2 / 2;
        // Negative values are rejected first, because integer division would round -1 to column 0.
        if (destX2 < 0 || destY2 < 0 || col >= loader.mapCols || row >= loader.mapRows || loader.tileData == null) {
            return;
        }
        // A trigger on the target square sends "t l <code>" and starts a 60-frame wait instead of
        // moving.
        int code = loader.triggerCodeAt(destX2, destY2, dir);
        if (code != 0) {
            ChatApp.busy = true;
            ChatApp.sendCommand("t l " + code);
            ChatApp.delay = 60;
            return;
        }
        if (loader.talkToActorAt(destX2, destY2)) {
            return;
        }
        // Each tile takes 4 bytes; the low 4 bits of its fourth byte must be nonzero for the
        // square to be entered, else the target stays where it was.
        if ((loader.tileData[(row * loader.mapCols + col) * 4 + 3] & 15) > 0) {
            cellX2 = destX2;
            cellY2 = destY2;
        }
    }

    public final String takeDialog() {
        // npcText wins over the intro. Text that does not already start with '<' is marked
        // "<msg>", so handleMessages shows it as text; null stays null.
        String s = npcText != null ? npcText : (String)intros.get(new Integer(id));
        if (s == null || s.startsWith("<")) {
            return s;
        }
        return "<msg>" + s;
    }

    public static void loadIntros(String cmd) {
        intros.clear();
        // Replaces all intros with the "id:text" entries after the first space, separated by '|'.
        // Example: "x 3:Hi|7:Bye" gives 3 to "Hi" and 7 to "Bye". Entries with no colon, an empty
        // id or a non-numeric id are skipped, and a repeated id keeps its last text. Without a
        // space the body starts at index 9.
        int pos = cmd.indexOf(' ');
        String body = pos == -1 ? cmd.substring(9) : cmd.substring(pos + 1);
        pos = 0;
        while (pos < body.length()) {
            int end = body.indexOf('|', pos);
            if (end == -1) {
                end = body.length();
            }
            int colon = body.indexOf(':', pos);
            // The colon must lie inside this entry; a colon found only in a later entry fails
            // colon < end.
            if (colon > pos && colon < end) {
                try {
                    intros.put(new Integer(Integer.parseInt(body.substring(pos, colon).trim())), body.substring(colon + 1, end));
                } catch (NumberFormatException e) {
                }
            }
            pos = end + 1;
        }
    }

    public static AnimationData lookupAnimation(int id) {
        return (AnimationData)load(animations, missingAnimations, "/a/", id);
    }

    public static SpriteSheet getSprite(int id) {
        return (SpriteSheet)load(sprites, missingSprites, "/s/", id);
    }

    /** Reads an animation ("/a/") or sprite sheet ("/s/") once and keeps it; null when it has none. */
    private static Object load(LruCache cache, Hashtable missing, String folder, int id) {
        Object o = cache.get(id, ChatApp.frameCount);
        Integer key = new Integer(id);
        // Ids marked missing return null without another read.
        if (o != null || missing.containsKey(key)) {
            return o;
        }
        try {
            byte[] data = ChatApp.readResource(folder + id + ".dat");
            if (data != null) {
                // Animations also take the data length; any other folder gives a sprite sheet.
                o = folder.equals("/a/") ? (Object)new AnimationData(data.length, data) : new SpriteSheet(0, data);
                cache.put(id, o);
                return o;
            }
        } catch (Exception e) {
        }
        // Failing to read the resource or to build from it marks the id as missing, so it is not
        // tried again.
        missing.put(key, key);
        return null;
    }
}
