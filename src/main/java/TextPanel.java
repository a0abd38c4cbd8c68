import javax.microedition.lcdui.Graphics;

// 文本排版 / 图文混排 - 容器
public final class TextPanel {

    public TextLayout firstLine; // = null
    public TextLayout lastLine; // = null
    public String label;
    public int clipBottom; // = 0
    public int totalHeight; // = 0
    public int lineWidth; // = 0;

    /**
     * targetDepth is a y limit for painting, not a height.
     */
    public TextPanel(int targetWidth, int targetDepth ) {
        this.lineWidth = targetWidth;
        this.clipBottom = targetDepth;
    }

    // 绘制文本列表
    public final void paintLines(Graphics g, int x, int y) {
        int lineY = y;
        for (TextLayout current = this.firstLine; current != null; current = current.next) {
            current.draw(g, this.lineWidth, x, lineY, false);
            lineY += current.lineHeight;
            // Painting stops once a line ends below clipBottom. That line is drawn, and the lines
            // after it are not.
            if (lineY > this.clipBottom) {
                break;
            }
        }
    }


    // 追加行
    public final void appendLine(TextLayout line) {
        // The first line is always kept.
        if (this.lastLine == null) {
            this.firstLine = line;
            this.lastLine = line;
            this.totalHeight += line.lineHeight;
            return;

        }
        // Later lines are silently dropped once the total height would reach the screen height
        // minus 40 minus two line spacings.
        if( this.totalHeight + line.lineHeight < (ChatApp.screenHeight - 40 - 2 * ChatApp.lineHeight) ) {
            this.lastLine.next = line;
            this.lastLine = line;
            this.totalHeight += line.lineHeight;
        }
    }
}
