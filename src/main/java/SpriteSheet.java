/*
 * Decodes one packed byte array into frame rectangles, optional per-frame byte blocks and an
 * image, then draws single frames from that image. The constructor must run first, since it fills
 * regions and image, which drawFrame reads. drawFrame looks up the rectangle at frame number times
 * four, clips the Graphics to the rectangle's size, and draws the whole image shifted so only that
 * rectangle shows, optionally flipped or rotated through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public Image image = null;
    public byte frameCount;
    public short[] regions;
    public int frameSize;
    public byte[][] frameData;

    /**
     * Layout read here: bytes 0 and 1 are skipped, byte 2 is the region count, then four bytes per
     * region, one signed frame-count byte, and, if it is positive, a little-endian 16-bit frame
     * size and that many blocks; every remaining byte is image data. Example: count 2 gives 8
     * shorts from bytes 3..10, and offset becomes 11.
     */
    public SpriteSheet(int type, byte[] data) {

        int offset = 0;
        // Each region is x, y, width and height, each an unsigned byte from 0 to 255; so is the count.
        regions = new short[(data[offset + 2] & 0xFF) * 4];

        for (int i = 0; i < regions.length; i++) {
            regions[i] = (short) (data[offset + 3 + i] & 0xFF);
        }

        offset += 3 + regions.length;

        // A frame-count byte of 128 or more reads as negative, so no size or blocks are read and
        // frameData stays null.
        frameCount = data[offset++];
        if (frameCount > 0) {
            // Low byte first: bytes 0x10, 0x01 give 16 + 256 = 272 bytes per block.
            frameSize = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
            offset += 2;

            frameData = new byte[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                frameData[i] = new byte[frameSize];

                System.arraycopy(data, offset, frameData[i], 0, frameSize);
                offset += frameSize;
            }
        }

        // Whatever follows the last frame block is handed to Image.createImage as encoded image
        // data.
        image = Image.createImage(data, offset, data.length - offset);
    }

    /**
     * num selects regions[num*4 .. num*4+3] as x, y, width, height; transform 0 or any value
     * outside 1..7 draws the frame untransformed.
     */
    public final void drawFrame(Graphics g, int x, int y, int num, int transform) {
        int numOffset = num * 4;
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int trans = 0;
        int clippingX = 0;
        int clippingY = 0;
        int clippingWidth = 0;
        int clippingHeight = 0;

        clippingX = regions[numOffset];
        clippingY = regions[numOffset + 1];

        clippingWidth = regions[numOffset + 2];
        clippingHeight = regions[numOffset + 3];

        // The transformed image is laid out differently from the source, so the region's origin is
        // remapped. Flips mirror it against the image width or height, and quarter turns swap x
        // with y and width with height. Example for case 2: with image width 64, region x 8 and
        // width 16, clippingX = 64 - 8 - 16 = 40.
        switch (transform) {
            case 1:
                clippingY = image.getHeight() - regions[numOffset + 3] - regions[numOffset + 1];
                trans = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                break;
            case 2:
                clippingX = image.getWidth() - regions[numOffset] - regions[numOffset + 2];
                trans = DirectGraphics.FLIP_HORIZONTAL;
                break;
            case 3:
                clippingX = image.getWidth() - regions[numOffset] - regions[numOffset + 2];
                clippingY = image.getHeight() - regions[numOffset + 1] - regions[numOffset + 3];
                trans = DirectGraphics.ROTATE_180;
                break;
            case 4:
                clippingX = regions[numOffset + 1];
                clippingY = regions[numOffset];

                clippingWidth = regions[numOffset + 3];
                clippingHeight = regions[numOffset + 2];
                trans = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                break;
            case 5:
                clippingX = image.getHeight() - regions[numOffset + 1] - regions[numOffset + 3];
                clippingY = regions[numOffset];

                clippingWidth = regions[numOffset + 3];
                clippingHeight = regions[numOffset + 2];

                trans = DirectGraphics.ROTATE_270;
                break;
            case 6:
                clippingX = regions[numOffset + 1];
                clippingY = image.getWidth() - regions[numOffset] - regions[numOffset + 2];
                clippingWidth = regions[numOffset + 3];
                clippingHeight = regions[numOffset + 2];

                trans = DirectGraphics.ROTATE_90;
                break;
            case 7:
                clippingX = image.getHeight() - regions[numOffset + 1] - regions[numOffset + 3];
                clippingY = image.getWidth() - regions[numOffset] - regions[numOffset + 2];
                clippingWidth = regions[numOffset + 3];
                clippingHeight = regions[numOffset + 2];
                trans = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                break;
            default:
                break;
        }

        // The clip is left set after return, so callers drawing afterwards must reset it
        // themselves.
        g.setClip(x, y, clippingWidth, clippingHeight);

        dg.drawImage(image, x - clippingX, y - clippingY, Graphics.TOP | Graphics.LEFT, trans);
    }
}
