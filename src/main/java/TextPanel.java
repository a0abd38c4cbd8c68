/*
 * Keeps TextLayout lines in a singly linked list with a running total height, and paints them
 * downward from a start point until the y limit is passed.
 */
import javax.microedition.lcdui.Graphics;

// 文本排版 / 图文混排 - 容器
public final class TextPanel {

    public TextLayout firstLine;
    public TextLayout lastLine;
    public String label;
    public int clipBottom;
    public int totalHeight;
    public int baseColor;

    /**
     * clipBottom is a y limit for painting, not a height.
     */
    public TextPanel(int baseColor, int clipBottom) {
        this.baseColor = baseColor;
        this.clipBottom = clipBottom;
    }

    // 绘制文本列表
    public final void paintLines(Graphics g, int x, int y) {
        int lineY = y;
        // The line that crosses clipBottom is still drawn; only the lines after it are skipped.
        for (TextLayout current = this.firstLine; current != null; current = current.next) {
            current.draw(g, this.baseColor, x, lineY, false);
            lineY += current.lineHeight;
            if (lineY > this.clipBottom) {
                break;
            }
        }
    }


    // 追加行
    public final void appendLine(TextLayout line) {
        // The first line is always accepted. A later line is silently dropped once the total would
        // reach screenHeight - 40 - 2 * lineHeight, for example 320 - 40 - 32 = 248 with 16-pixel
        // lines.
        if (this.lastLine == null) {
            this.firstLine = line;
            this.lastLine = line;
            this.totalHeight += line.lineHeight;
            return;

        }
        if( this.totalHeight + line.lineHeight < (ChatApp.screenHeight - 40 - 2 * ChatApp.lineHeight) ) {
            this.lastLine.next = line;
            this.lastLine = line;
            this.totalHeight += line.lineHeight;
        }
    }
}
