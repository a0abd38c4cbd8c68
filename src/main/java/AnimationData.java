/*
 * Parses a packed byte array into a sprite id table, frames made of five-byte part records, and
 * lists of frame indices for each animation type, then paints one frame chosen by a tick. The
 * constructor reads everything up front and derives height from the parsed frames. paint maps a
 * type and tick to a frame index, and paintFrame resolves each part's sprite through
 * Actor.getSprite and draws it with SpriteSheet.drawFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationData {
    /**
     * Largest y offset (byte 3) among the parts of frame 1, or of frame 0 when there is only one
     * frame; set once by the constructor.
     */
    public short height;
    public short[] spriteIds;
    public byte[][] frames;
    public byte[][] frameIndexLists;

    /**
     * Byte layout: data[1] is the sprite id count, followed by that many little-endian 16-bit ids
     * (bytes 0x34 0x12 give 0x1234). Next comes a frame count, then for each frame a part count
     * and count*5 bytes. Last comes a list count, then for each list a length and that many frame
     * indices. size is not read. Counts are signed bytes, so a count byte of 128 or more reads as
     * negative and array creation throws.
     */
    public AnimationData(int size, byte[] data) {
        int count = data[1];
        this.spriteIds = new short[count];
        int pos=2;
        for (int i = 0; i < count; i++) {
            this.spriteIds[i] = (short)((data[2 + i * 2] & 255) + ((data[2 + i * 2 + 1] & 255) << 8));
        }
        pos += 2*count;

        count = data[pos++];

        this.frames = new byte[count][];

        for (int i = 0; i < this.frames.length; i++) {
            count = data[pos++];
            this.frames[i] = new byte[count * 5];
            System.arraycopy(data, pos, this.frames[i], 0, count * 5);
            pos += count * 5;
        }
        count = data[pos++];
        this.frameIndexLists = new byte[count][];

        for (int i = 0; i < this.frameIndexLists.length; i++) {
            count = data[pos++];
            this.frameIndexLists[i] = new byte[count];
            System.arraycopy(data, pos, this.frameIndexLists[i], 0, count);
            pos += count;
        }
        this.height = computeHeight();
    }

    private short computeHeight() {
        int maxVal = 0;
        int index = this.frames.length > 1 ? 1 : 0;
        for (int i = 0; i < this.frames[index].length; i += 5) {
            if (maxVal < this.frames[index][i + 3]) {
                maxVal = this.frames[index][i + 3];
            }
        }
        return (short)maxVal;
    }

    private void paintFrame(Graphics g, int[] frameIds, int baseX, int baseY, int frame, int tick) {
        SpriteSheet sheet = null;

        g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);

        // Each part holds five bytes: the index into spriteIds, a frame number passed to
        // drawFrame, a signed x offset, a signed y offset measured upward, and a final value
        // passed to drawFrame.
        for (int i = 0; i < this.frames[frame].length; i += 5) {
            int idx = this.frames[frame][i] & 255;

            int x = baseX + this.frames[frame][i + 2];
            int y = baseY - this.frames[frame][i + 3];

            // Ids 100 and up name sprites directly. Lower ids index into frameIds, and those parts
            // are skipped when frameIds is null.
            if (this.spriteIds[idx] >= 100) {
                sheet = Actor.getSprite(this.spriteIds[idx]);
            } else if (frameIds != null) {
                sheet = Actor.getSprite(frameIds[this.spriteIds[idx]]);
            }

            if (sheet != null) {
                sheet.drawFrame(g, x, y, this.frames[frame][i + 1], this.frames[frame][i + 4]);
                // Resetting sheet stops a part whose lookup was skipped (low id with null
                // frameIds) from redrawing the previous part's sprite.
                sheet = null;
            }
        }
    }

    public final void paint(Graphics g, int[] frameIds, int x, int y, int type, int tick) {
        try {
            byte[] indices = this.frameIndexLists[type];
            if (indices.length > 0) {
                // The index cycles with tick: with 3 indices and tick 7, 7 % 3 = 1 selects
                // indices[1]. A negative tick gives a negative remainder, the access throws, and
                // the catch below swallows it, so nothing is drawn, as with a bad type.
                int frame = indices[tick % indices.length];

                this.paintFrame(g, frameIds, x, y, frame, tick);
            }
        } catch (Exception e) {
        }
    }
}
