/*
 * Holds a strip image whose columns are animation frames and rows are tiles, drawn one 16-pixel
 * cell at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public byte frameCount;
    public Image image;

    public Sprite(byte[] data, int offset, int length) {
        frameCount = data[offset];
        image = Image.createImage(data, offset + 1, length - 1);
    }

    public final void paint(Graphics g, int x, int y, int tile, int frame) {
        // The column changes every 4 frames and wraps at frameCount.
        int col = frameCount > 1 ? (frame >> 2) % frameCount : 0;
        g.setClip(x, y, 16, 16);
        g.drawImage(image, x - col * 16, y - (tile & 255) * 16, Graphics.TOP | Graphics.LEFT);
    }
}
