/*
 * Static helpers for two separate jobs: reading separator-delimited strings, and drawing framed
 * boxes from straight edges and corner images. The tokenizer keeps its source, cursor and
 * separator in shared static fields. setSource must therefore run before nextToken or nextInt, and
 * two readers in use at once move the same cursor. split is a one-shot alternative that keeps no
 * state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static String _source;
    public static int _pos;
    public static String _sep;

    public static void setSource(String source, int pos, String sep) {
        _source = source;
        _pos = pos;
        _sep = sep;
    }

    /**
     * Returns the text from the cursor up to the next separator and moves the cursor by one
     * character past it, whatever the separator's length. With separator ",", "a,,b" gives "a",
     * "", "b", then null. A trailing separator yields no empty token: "a," gives "a", then null.
     */
    public static String nextToken() {
        int idx = _source.indexOf(_sep, _pos);
        String result;
        if (idx == _pos) {
            result = "";
            _pos = idx + 1;
        } else if (idx > _pos) {
            result = _source.substring(_pos, idx);
            _pos = idx + 1;
        } else if (_pos < _source.length()) {
            result = _source.substring(_pos);
            _pos = _source.length() + 1;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * An empty, missing or non-numeric token yields 0, so a real 0 cannot be told apart from a
     * failed read; the cursor still advances.
     */
    public static int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike nextToken, this steps past the full separator length and keeps a trailing empty
     * piece: split("a,b,", ",") gives "a", "b", "". The result always has at least one element.
     */
    public static String[] split(String source, String sep) {
        int slen = sep.length();
        Vector parts = new Vector();
        int pos = 0;
        int idx = 0;
        while ((idx = source.indexOf(sep, pos)) != -1) {
            parts.addElement(source.substring(pos, idx));
            pos = idx + slen;
        }
        parts.addElement(source.substring(pos));
        int count = parts.size();
        if (count > 0) {
            String[] result = new String[count];
            parts.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * Draws only the four straight edges, each shortened by arcW or arcH at both ends so the
     * corners stay open for corner images. w and h are spans, so the right edge lies at x + w.
     */
    public static void drawRoundedFrame(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawLine(x + arcW, y, (x + w) - arcW, y);
        g.drawLine(x + arcW, y + h, (x + w) - arcW, y + h);
        g.drawLine(x, y + arcH, x, (y + h) - arcH);
        g.drawLine(x + w, y + arcH, x + w, (y + h) - arcH);
    }

    /**
     * Same as drawRoundedFrame, except the vertical edges sit 4 pixels in from the left and right
     * sides.
     */
    public static void drawInsetFrame(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawLine(x + arcW, y, (x + w) - arcW, y);
        g.drawLine(x + arcW, y + h, (x + w) - arcW, y + h);
        g.drawLine(x + 4, y + arcH, x + 4, (y + h) - arcH);
        g.drawLine(x + w - 4, y + arcH, x + w - 4, (y + h) - arcH);
    }

    /**
     * Draws img at the top-left, then transformed copies at the other three corners, each
     * anchored by its right and/or bottom edge on the corner point.
     */
    public static void drawCornerImages(Graphics g, Image img, int left, int top, int w, int h) {
        g.drawImage(img, left, top, 0);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, left + w, top, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(img, left, top + h, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(img, left + w, top + h, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.ROTATE_180);
    }
}
