import java.util.Vector;

/**
 * The layers open over the base screen and the state the screens share with them.
 */
public final class Session {
    /** Open layers (BattleCallback), painted bottom to top; the last one takes the keys. */
    public Vector messages = new Vector();
    /** The one layer a purge keeps; may be null. */
    public Object owner;
    public String title;
    public boolean inIdle;
    /** Running timers; any entry blinks the HUD clock icon. */
    public LruCache timer = new LruCache();
    /** Party status groups as sent, and their numbers. */
    public String[] labels;
    public int[][] labelData;
    public boolean blockInput;
    public Object lastAction;
    public boolean autoScroll;
    /** 1 holds off transitions. */
    public int state;
    public int activeLevel;
    public Vector tipTexts = new Vector();

    /** Opens a text window layer. */
    public final void addText(String text) {
        // Any text not starting "<menu" opens a text window; a "<menu" text opens a menu.
        messages.addElement(new Overlay(text));
    }

    /** Opens a text window layer for a <pmg...> text. */
    public final void addPanelText(String text) {
        // Panel text gets the same window as plain text.
        addText(text);
    }
}
