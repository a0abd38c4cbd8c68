import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {

    // separates the blocks of encodedText
    private static final char BLOCK_SEPARATOR = '\t';

    public String encodedText;
    public byte state = 0;
    public int lineWidth;
    public int scrollOffset;
    public int scrollTick;
    public int lineHeight;
    public TextLayout next;
    public boolean noShadow = false;
    public int revealWidth;
    public int revealSpeed = 20;
    public int maxWidth;
    public String label;

    // palette for the color codes '0'..'<'
    public static int[] colors = new int[]{0xFFFFFF, 0xFF2020, 0xFF8000, 0x2AFF2A, 0xC80000, 0xFFD200, 0xFF5ACF, 0x00FFFF, 0x2AFF2A, 0xFFFFFF, 0xFEFA99, 0x000000, 0x808080};

    // last set color escape char, it only changes on the next
    // color escape or the next parsed line
    public static char currentEscape;

    private static int decodeColor(int c) {
        // palette colors
        if (c >= '0' && c <= '<') {
            return colors[c - '0'];
        }

        // colors looked up in the color cache
        if (c >= 'b' && c <= 'z') {
            return Integer.parseInt((String) ChatApp.colorCache.get(String.valueOf(c), ChatApp.frameCount));
        }

        return 0x000000;
    }

    final public int parseText(String text, int offset, int width, char escape, char resetEscape) {
        try {
            // we use this buffer to write the resulting (reformatted) text first into and then
            // store the buffer in encodedText
            StringBuffer buffer = new StringBuffer(text.length() - offset + 1);

            // start with the given color
            buffer.append((char) 27);
            buffer.append(escape);
            buffer.append(BLOCK_SEPARATOR);

            // iterate through text
            int i = offset;

            scrollTick = 0;
            scrollOffset = 0;
            lineWidth = 0;
            encodedText = "";
            lineHeight = ChatApp.lineHeight + 2;

            // remember the starting color
            currentEscape = escape;

            for (; i < text.length(); i++) {

                char c = text.charAt(i);

                // color escape
                if (c == 27) {
                    i++;

                    // catch bounds error just in case
                    if (i >= text.length()) {
                        continue;
                    }

                    buffer.append(BLOCK_SEPARATOR);
                    buffer.append((char) 27);
                    c = text.charAt(i);

                    // if the color is set to "a"
                    // we switch back to the second given color
                    if (c == 'a') {
                        c = resetEscape;
                    }

                    // append color code to buffer
                    buffer.append(c);

                    // then a separator, so the color code is a block of its own
                    buffer.append(BLOCK_SEPARATOR);

                    // remember this color
                    currentEscape = c;

                } // icon or emoji escape
                else if (c == '{') {

                    // find out where this icon or emoji things ends
                    int end = text.indexOf('}', i);

                    if (end > i) {

                        if (end > i + 1) {
                            // the name between the braces
                            String str = text.substring(i + 1, end);

                            String escString = null;
                            int ew = 18;
                            int eh = 18;

                            if (str.startsWith("@")) {
                                // '@' entries are skipped
                            } else if (str.startsWith("`")) {
                                // path images
                                str = str.substring(1);
                                Image img;

                                if ((img = (Image) ChatApp.imageCache.get(str, ChatApp.frameCount)) != null) {
                                    ew = img.getWidth();
                                    eh = img.getHeight();
                                    escString = "\u0003" + str;
                                }
                            } else if (str.startsWith(".")) {

                                int k = str.indexOf("|");
                                if (k == -1) {
                                    str = str.substring(1);
                                } else {
                                    str = str.substring(1, k);
                                }

                                ew = 32;
                                eh = 24;
                                escString = "\u0004" + str;

                            } else {
                                boolean parsed = false;
                                String second = null;
                                int k = str.indexOf("$");

                                if (k != -1) {
                                    second = str.substring(k + 1);
                                    str = str.substring(0, k);
                                }

                                // predefined icons
                                for (int j = 0; j < ChatApp.iconNames.length; j++) {
                                    if (str.equals(ChatApp.iconNames[j])) {
                                        ew = 18;
                                        eh = 18;
                                        escString = "\u0001" + j;
                                        parsed = true;

                                        // draw second icon overlay
                                        if (second != null && !"".equals(second)) {
                                            escString += "\u0007";
                                            escString += second;
                                        }

                                        break;
                                    }
                                }

                                if (!parsed) {
                                    // small emoji 10x10

                                    for (int j = 0; j < ChatApp.smallEmojiNames.length; j++) {
                                        if (str.equals(ChatApp.smallEmojiNames[j])) {
                                            ew = 10;
                                            eh = 10;
                                            escString = "\u0002" + j;

                                            parsed = true;
                                            break;
                                        }
                                    }

                                }

                                if (!parsed) {

                                    int m = -1;
                                    int l = 0;

                                    ew = 20;
                                    eh = 20;
                                    escString = "\u0005";
                                    // otherwise treat it as '&' separated emoji names
                                    m = str.indexOf("&", l);
                                    boolean lastPart = false;
                                    while (true) {
                                        String part = null;

                                        if (m == -1) {
                                            part = str.substring(l);

                                            lastPart = true;
                                        } else {
                                            part = str.substring(l, m);
                                        }

                                        for (int k2 = 0; k2 < ChatApp.emojiNames.length; k2++) {
                                            if (part.equals(ChatApp.emojiNames[k2])) {

                                                escString += k2;
                                                escString += "\u0006";

                                                break;
                                            }
                                        }

                                        l = m + 1;
                                        m = str.indexOf("&", l);

                                        if (lastPart) {
                                            escString += "\u0007";

                                            if (second != null && !"".equals(second)) {
                                                escString += second;
                                            } else {
                                                escString += "n";
                                            }

                                            break;
                                        }
                                    }
                                }
                            }

                            // append to width
                            if (escString != null) {
                                if (lineHeight < eh) {
                                    lineHeight = eh;
                                }

                                // will not fit in width? then draw
                                // but we should at least have one char per line
                                if (lineWidth + ew >= width && lineWidth != 0) {
                                    break;
                                }

                                buffer.append(BLOCK_SEPARATOR);
                                buffer.append(escString);
                                buffer.append(BLOCK_SEPARATOR);

                                // full icon width occupied
                                lineWidth += ew;
                            }
                        }

                        i = end;

                    } else {
                        // set i = bounds
                        i = text.length();
                    }
                } else if (c == '\030') {
                    buffer.append(BLOCK_SEPARATOR);
                    buffer.append(text.substring(i));
                    i++;
                    break;
                } else if (c == '\032') {
                    // end of line marker
                    i++;

                    break;
                } else {
                    int cw = 0;

                    if (c >= ' ') {
                        cw = ChatApp.font.charWidth(c);
                    }

                    // nope, does not fit anymore
                    if (lineWidth + cw > width) {
                        break;
                    }

                    lineWidth += cw;

                    buffer.append(c);
                }

            }

            // always ends the last block with a separator; draw only
            // renders blocks that a separator closes, so without it
            // the last block of parseText would not be drawn
            buffer.append(BLOCK_SEPARATOR);

            // store reassembled char sequence in encodedText
            encodedText = buffer.toString();

            // either we are now at text end, or further to the next linebreak
            return i;

        } catch (Exception e) {
            return 1000;
        }
    }

    public final void draw(Graphics g, int color, int x, int y, boolean scroll) {
        try {
            int charindex = 0;

            int startX = x;

            // clip complete layout height
            if (state == 1) {
                g.setClip(x, y, revealWidth, lineHeight);
            } else if (state == 2) {
                g.setClip(0, 0, 0, 0);
            } else {
                // without a set maximum width clip to this line's width
                if (maxWidth == 0) {
                    maxWidth = lineWidth;
                }
                g.setClip(startX, 0, maxWidth, ChatApp.screenHeight);
            }

            // scrolling...
            x += scrollOffset;

            // reveal: grow the visible width until the whole line is shown
            if (state == 0) {
                revealWidth = 1000;
            } else if (state == 1) {
                if (revealWidth < lineWidth) {
                    revealWidth += revealSpeed;
                } else {
                    state = 0;
                }
            }

            // the current block
            String str;

            // end of the current block
            int end;

            // render this line
            while ((end = encodedText.indexOf(BLOCK_SEPARATOR, charindex)) >= charindex) {
                if (end > charindex) {
                    // output the current block
                    str = encodedText.substring(charindex, end);
                    final char ch0 = str.charAt(0);

                    // blocks are seperated by a TAB
                    // 0x1B is our color encoding char
                    // when we enter a character set block we need to set the color
                    if (ch0 == 27) {
                        color = decodeColor(str.charAt(1));
                    } else if (ch0 == '\u0003') {
                        if (ChatApp.imageCache != null) {
                            Object o = ChatApp.imageCache.get(str.substring(1), ChatApp.frameCount);

                            if (o != null) {
                                Image img = (Image) o;
                                if (state == 0) {
                                    g.setClip(startX, y, maxWidth, lineHeight);
                                }
                                int ih = img.getHeight();
                                int drawY = y + (lineHeight / 2) - (ih / 2);
                                if (revealWidth >= x) {
                                    g.drawImage(img, x, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                                x += img.getWidth();

                            }
                        }
                    } else if (ch0 == '\u0001') {

                        int drawY = y + (lineHeight / 2) - 9;
                        int overlayStart = str.indexOf("\u0007");

                        if (revealWidth >= x) {
                            ChatApp.ui.drawIcon(g, x, drawY, Integer.parseInt(str.substring(1, overlayStart == -1 ? str.length() : overlayStart)));
                        }

                        if (overlayStart != -1) {
                            String second = str.substring(overlayStart + 1);
                            for (int n = 0; n < second.length(); n++) {

                                if (second.charAt(n) == 'n') {
                                    break;
                                }

                                // dont render '?' chars
                                if (second.charAt(n) != '?' && revealWidth >= x) {
                                    ChatApp.ui.drawDigit(g, x + 18 - second.length() * 7 + n * 7, drawY + 8, second.charAt(n) - '0');
                                }

                            }
                        }

                        // icons are 18 wide

                        x += 18;
                    } else if (ch0 == '\u0005') {

                        int drawY = y + (lineHeight / 2) - 10;

                        String second = str.substring(str.indexOf("\u0007") + 1);
                        for (int n = 0; n < second.length(); n++) {
                            // 'n' ends the overlay

                            if (second.charAt(n) == 'n') {
                                break;
                            }

                            // dont render '?' chars
                            if (second.charAt(n) != '?' && revealWidth >= x) {
                                ChatApp.ui.drawDigit(g, x + 18 - second.length() * 7 + n * 7, drawY + 8, second.charAt(n) - '0');
                            }

                        }

                        // combined emoji blocks are 20 wide, as parseText measures them
                        x += 20;

                    } else if (ch0 == '\u0002') {

                        int drawY = y + (lineHeight / 2) - 5;

                        if (revealWidth >= x) {
                            ChatApp.ui.drawSmallEmoji(g, x, drawY, Integer.parseInt(str.substring(1)));
                        }

                        x += 10;

                    } // emoji cache escape
                    else if (ch0 == '\u0004' || ch0 == '\u0010') {

                        int drawY = y + (lineHeight / 2) + 12;
                        int drawX = x + 12;

                        String t = null;

                        if (ch0 == '\u0010') {
                            t = str.substring(str.indexOf("\u0011") + 1);
                        } else {
                            t = str.substring(1);
                        }

                        int comma;
                        int value;
                        int extra;

                        if ((comma = str.indexOf(",")) != -1) {
                            value = Integer.parseInt(t.substring(0, comma - 1));
                            extra = Integer.parseInt(t.substring(comma));
                            // adjust y and x
                            drawY -= 6;
                            drawX -= 3;
                        } else {
                            value = Short.parseShort(t);
                            extra = 0;
                        }

                        ChatApp.drawEmoji(g, drawX, drawY + 5, value, extra, revealWidth >= x);

                        x += 22;
                    } else if (ch0 == '\030') {
                        // rest of the text is kept verbatim and not drawn
                        break;
                    } else {
                        // plain text

                        if (state == 0) {
                            g.setClip(startX, y, maxWidth, 128);
                        }

                        if (state == 1) {
                            g.setClip(startX, y, revealWidth, lineHeight);
                        }
                        int drawY = y + (lineHeight / 2) - (ChatApp.lineHeight / 2);

                        if (!noShadow) {
                            g.setColor(0);
                            g.drawString(str, x + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
                        }

                        // set color
                        g.setColor(color);

                        g.drawString(str, x, drawY, Graphics.TOP | Graphics.LEFT);

                        x += ChatApp.font.stringWidth(str);
                    }
                }

                charindex = end + 1;
            }

            if (scroll) {
                if (scrollTick < 6) {
                    scrollTick++;
                } else if (scrollOffset >= maxWidth - lineWidth) {
                    scrollOffset -= 8;
                } else if (scrollTick < 12) {
                    scrollTick++;
                } else {
                    scrollOffset =
                            scrollTick = 0;
                }

            } else {
                scrollOffset =
                        scrollTick = 0;
            }

            // reset clip
            g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        } catch (Exception e) {
        }
    }
}
