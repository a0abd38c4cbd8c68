/*
 * Animates a short-lived text: drawStep advances its motion once per new frame number, paints it,
 * and returns true when it is finished. Kind 0 draws the layout over a dark box whose width
 * measure copies from the layout; other kinds draw a plain string with an outline in a style
 * colour.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    private static final int[] STYLE_COLORS = new int[]{0xFF2020, 0xFFD200, 0x2AFF2A};

    public byte kind;
    public String text;
    public byte style;
    public byte mode;
    public int duration;
    public int posX;
    public int posY;
    public int targetX;
    public int endY;
    public boolean fromLeft;
    public TextLayout layout;
    public int width;

    private int steps;
    private int held;
    private int lastFrame = -1;

    public final void measure() {
        if (layout != null) {
            width = layout.lineWidth;
        }
    }

    public final boolean drawStep(Graphics g, int frame) {
        // Repaints within one frame do not move the text or count a step.
        if (frame != lastFrame) {
            lastFrame = frame;
            steps++;
            boolean moving = false;
            if (mode == 2 && posY != endY) {
                int d = endY - posY;
                posY += d > 3 ? 3 : d < -3 ? -3 : d;
                moving = true;
            } else if (mode == 3 && posX != targetX) {
                // Moves a third of the gap per frame, snapping when that rounds to 0: from 0
                // toward 10 it goes 3, 5, 6, 7, 8, 10.
                int d = (targetX - posX) / 3;
                if (d == 0) {
                    posX = targetX;
                } else {
                    posX += d;
                }
                moving = true;
            }
            // held counts only still frames, so duration starts once the text has arrived.
            if (!moving) {
                held++;
            }
        }
        g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        if (kind == 0) {
            if (layout != null) {
                g.setColor(0x202020);
                g.fillRect(posX - 3, posY - 1, width + 6, layout.lineHeight + 2);
                layout.draw(g, 0xFFFFFF, posX, posY, false);
            }
        } else if (text != null) {
            int y = kind == 1 ? posY - ChatApp.lineHeight : posY;
            g.setFont(ChatApp.font);
            // Four black copies offset one pixel each way form the outline.
            g.setColor(0);
            g.drawString(text, posX - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, posX + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, posX, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, posX, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(STYLE_COLORS[(style & 255) % STYLE_COLORS.length]);
            g.drawString(text, posX, y, Graphics.TOP | Graphics.LEFT);
        }
        if (kind != 0) {
            return steps >= 12;
        }
        // Kind 0 ends after holding still past duration, or after 200 frames at most.
        return held > duration || steps > 200;
    }
}
