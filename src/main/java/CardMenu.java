/*
 * Shows a tabbed card screen built from one spec string and drives it from keys and pointer taps.
 * The constructor loads images and splits the spec into a header with soft keys and title, a
 * brace-wrapped block of named card groups, and a tail of tab rows, each a '+'-separated list of
 * group names. updateSelection turns the chosen tab into currentParts and the range of cells to
 * list, and handleAction and handlePointer call it after moving the tab cursor. paint walks
 * currentParts, drawing a 'B' group as a card with stats and a tab bar and an 'M' group as a
 * scrolling list of label/value rows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardMenu implements BattleCallback
{
    /**
     * A row is the app line height plus three pixels; card list rows use the same height.
     */
    private static final int rowHeight = ChatApp.lineHeight + 3;
    /**
     * The bordered panel stops 30 pixels short of the screen; its height bounds how many card rows
     * fit.
     */
    private int panelHeight;
    public static final int cardHeight = rowHeight;
    /**
     * Each tab label is the part of a tail row before its first '+'; indexes match the rows of
     * entryData.
     */
    private final String[] tabNames;
    /**
     * The spec tail after the closing brace holds tab rows separated by U+001E, and it is split
     * again on every tab change.
     */
    private final String entryData;
    private String title;
    public String[] softKeys;
    public Image background;
    private String[] groupNames;
    /**
     * Running totals parallel to groupNames: group i covers cells from groupEnds[i-1] (or 0 for
     * the first group) to groupEnds[i]-1.
     */
    private int[] groupEnds;
    /**
     * Holds the keys of all groups, flattened in group order; cellData holds the matching values
     * at the same index.
     */
    private String[] cellLabels;
    private String[] cellData;
    /**
     * One layout is built per cell label, and values holds one per cell value, indexed like
     * cellLabels and cellData.
     */
    private TextLayout[] labels;
    private TextLayout[] values;
    /**
     * The number of tab slots drawn at once; firstTab is the first tab shown and tabCursor the
     * highlighted slot relative to it, so the chosen tab is firstTab + tabCursor.
     */
    private int visibleTabs;
    private int firstTab;
    private int tabCursor;
    private int slotWidth;
    /**
     * Group names of the chosen tab row, in paint order.
     */
    private String[] currentParts;
    /**
     * Fill colour per stat kind, indexed by the kind 0..2 passed to drawStatBar.
     */
    public static final int[] barColors = {
        16711680, 3125742, 16760611
    };
    /**
     * List window state: cardStart is the cell shown in the first visible row, selectedCard the
     * highlighted row within the window, groupStart and lastCard the first and last cell of the
     * listed group, and visibleCards the row count.
     */
    private int cardStart;
    private int selectedCard;
    private int visibleCards;
    private int groupStart;
    private int lastCard;
    /**
     * The card list starts at this y, which updateSelection sums from a tab-row height, the title
     * cap and the height of every part.
     */
    private int contentY;
    /**
     * The animation is looked up from the first number in the card's frame list on the first paint
     * of a 'B' card.
     */
    private AnimationData levelSprite;
    private int[] levelFrames;
    public Image cardImage;
    public Image nameBackStart;
    public Image nameBackMiddle;
    public Image cornerImage;
    /**
     * Border colours of an unselected tab, drawn from the outside in, one pixel each.
     */
    public static final int[] frameColors = {
        12242898, 5594986, 11121074, 5594986
    };
    public Image levelBack;
    public Image numberSprites;
    /**
     * Top of the most recently drawn tab bar, kept for pointer hit tests.
     */
    public int tabBarY;
    /**
     * Reset to zero on every selection move and counted up once per list paint.
     */
    public int animFrame;

    /**
     * The screen height is fixed at 320 before panelHeight is derived. The spec needs '{' and '}'
     * with the header before them, because a missing brace makes indexOf return -1 and the
     * substring calls throw. Every tail row needs a '+' to end its tab name.
     */
    public CardMenu(String spec)
    {
        ChatApp.screenHeight = 320;
        panelHeight = ChatApp.screenHeight - 30;
        nameBackStart = ChatApp.loadImage("nameback1");
        nameBackMiddle = ChatApp.loadImage("nameback2");
        levelBack = ChatApp.loadImage("levelback");
        cardImage = ChatApp.loadImage("card");
        numberSprites = ChatApp.loadImage("num2");
        cornerImage = ChatApp.loadImage("corner2");
        int openBrace = spec.indexOf("{");
        int closeBrace = spec.indexOf("}");
        parseHeader(spec.substring(0, openBrace));
        parseCards(spec.substring(openBrace + 1, closeBrace));
        entryData = spec.substring(closeBrace + 1);
        String[] rows = GraphicsUtil.split(entryData, "\u001e");
        tabNames = new String[rows.length];
        for(int i = 0; i < tabNames.length; i++)
            tabNames[i] = rows[i].substring(0, rows[i].indexOf("+"));

        firstTab = 0;
        tabCursor = 0;
        // updateSelection runs after the groups and images are set, because it measures the parts
        // and reads the title cap height.
        updateSelection();
        slotWidth = ChatApp.tabLabelWidth + 12;
        // Tab slots fill the width to the right of the 94-pixel card column: with a 240-pixel
        // screen and slotWidth 40 this gives (240-94)/41 = 3 slots, capped at the tab count.
        visibleTabs = (ChatApp.screenWidth - 94) / (slotWidth + 1);
        visibleTabs = visibleTabs > tabNames.length ? tabNames.length : visibleTabs;
    }

    public final int handleAction(int key)
    {
        // Keys go through ChatApp.mapKey first. -7 removes this screen from the session message
        // list. -6 and RIGHT advance the tab, scrolling the strip once the cursor is in its last
        // slot and wrapping to the first tab after the last. UP and DOWN move the highlight inside
        // the window, then scroll the window within groupStart..lastCard.
        switch(ChatApp.mapKey(key))
        {
        case -7:
            ChatApp.session.messages.removeElement(this);
            break;

        case -6:
        case Canvas.RIGHT:
            if(tabCursor < visibleTabs - 1)
                tabCursor++;
            else
            if(firstTab + visibleTabs < tabNames.length)
                firstTab++;
            else
                firstTab = tabCursor = 0;
            updateSelection();
            break;

        case Canvas.UP:
            if(selectedCard > 0)
                selectedCard--;
            else
            if(cardStart > groupStart)
                cardStart--;
            // Restart the list animation count whenever the highlight moves.
            animFrame = 0;
            break;

        case Canvas.DOWN:
            if(selectedCard < visibleCards - 1)
                selectedCard++;
            else
            if(cardStart + visibleCards - 1 < lastCard)
                cardStart++;
            animFrame = 0;
            break;

        case Canvas.LEFT:
            if(tabCursor > 0)
                tabCursor--;
            else
            if(firstTab > 0)
                firstTab--;
            else
            {
                // Before the first tab, wrap so the last tab fills the last slot; with 5 tabs and
                // 3 slots, firstTab and tabCursor both become 2.
                tabCursor = visibleTabs - 1;
                firstTab = tabNames.length - visibleTabs;
            }
            updateSelection();
            break;

        default:
            break;
        }
        return 0;
    }

    /**
     * Draws in order: background, overlay, title bar, each part stacked downward by its measured
     * height, then the border and soft keys on top.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        if(background != null)
            graphics.drawImage(background, 0, 0, 0);
        ChatApp.drawNamedImage(graphics, "touc", 0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        int y = 0;
        if(title != null)
            y += drawTitleBar(graphics, y);
        // A five-pixel gap goes below the title bar, or below the top edge when there is no title.
        y += 5;
        for(int index = 0; index < currentParts.length; index++)
        {
            drawItem(graphics, currentParts[index], y);
            y += measureItem(currentParts[index]);
        }

        drawBorder(graphics);
        if(softKeys != null)
            ChatApp.ui.drawButtons(graphics, softKeys[1], softKeys[3], false);
    }

    public final byte processMessages(Vector messages)
    {
        return 0;
    }

    /**
     * Scans the text between '<' and '>' for parenthesised items; start skips the '<' and four
     * more characters, and each step jumps past the next ')'. When no ')' remains, indexOf gives
     * -1, start becomes 0 and the loop ends. '(c:' sets the soft keys and '(title:' sets the
     * title.
     */
    private void parseHeader(String header)
    {
        int start = header.indexOf("<") + 5;
        int end = header.indexOf(">");
        for(; start > 0 && start < end; start = header.indexOf(')', start) + 1)
            if(header.startsWith("(c:", start))
            {
                String part = header.substring(start + 3, header.indexOf(')', start));
                int bar = part.indexOf("|");
                if(bar > 0)
                {
                    // When the character after the first '|' is not '[', the split moves to the
                    // next '|': 'a|b|[c]' splits into 'a|b' and '[c]'.
                    if(bar < part.length() - 1 && part.charAt(bar + 1) != '[')
                        bar = part.indexOf('|', bar + 1);
                    softKeys = Overlay.parseInfo(part.substring(0, bar), part.substring(bar + 1));
                } else
                {
                    softKeys = Overlay.parseInfo(part, "");
                }
            } else
            if(header.startsWith("(x:", start))
            {
                header.substring(start + 3, header.indexOf(')', start));
            } else
            if(header.startsWith("(title:", start))
                title = header.substring(start + "(title:".length(), header.indexOf(')', start));
    }

    /**
     * Groups are separated by U+001C, and each is a name, U+001D, then U+001D-separated
     * 'key:value' cells. The cells of all groups are packed into cellLabels and cellData in group
     * order, and groupEnds keeps running totals: a group A with 2 cells and a group B with 3 give
     * groupEnds {2, 5}, so B occupies indexes 2..4.
     */
    private void parseCards(String cards)
    {
        String rows[] = GraphicsUtil.split(cards, "\u001c");
        int length = rows.length;
        groupEnds = new int[length];
        groupNames = new String[length];
        String parts[][] = new String[length][];
        int total = 0;
        for(int idx = 0; idx < parts.length; idx++)
        {
            String row = rows[idx];
            int sep = row.indexOf("\u001d");
            groupNames[idx] = row.substring(0, sep);
            parts[idx] = splitKeyValues(row.substring(sep + 1), "\u001d", ":");
            // splitKeyValues puts keys in the first half and values in the second, so half the
            // length is the cell count.
            total += parts[idx].length / 2;
            groupEnds[idx] = total;
        }

        // At least one group must exist, and the last running total is the total cell count.
        int totalItems = groupEnds[length - 1];
        cellLabels = new String[totalItems];
        cellData = new String[totalItems];
        System.arraycopy(parts[0], 0, cellLabels, 0, parts[0].length >> 1);
        System.arraycopy(parts[0], parts[0].length >> 1, cellData, 0, parts[0].length >> 1);
        for(int j = 1; j < parts.length; j++)
        {
            // Each later group is copied in starting at the end of the previous group.
            System.arraycopy(parts[j], 0, cellLabels, groupEnds[j - 1], parts[j].length >> 1);
            System.arraycopy(parts[j], parts[j].length >> 1, cellData, groupEnds[j - 1], parts[j].length >> 1);
        }

        labels = new TextLayout[cellLabels.length];
        values = new TextLayout[cellData.length];
        for(int k = 0; k < cellLabels.length; k++)
        {
            labels[k] = new TextLayout();
            labels[k].parseText(cellLabels[k], 0, 1000, '0', '0');
            // Labels are limited to 82 pixels.
            labels[k].maxWidth = 82;
        }

        for(int k = 0; k < cellData.length; k++)
        {
            values[k] = new TextLayout();
            values[k].parseText(cellData[k], 0, 1000, '0', '0');
            // Values get the width left over after the 92-pixel label column and 28 pixels of
            // margin.
            values[k].maxWidth = ChatApp.screenWidth - 28 - 92;
        }

    }

    /**
     * Resolves the chosen tab to its row and recomputes the list layout. contentY begins below one
     * row height, plus the title cap when there is a title, and then adds each part's measured
     * height. The last part names the group whose cells form the scrolling list, and the window
     * starts at that group's first cell with the top row selected.
     */
    private void updateSelection()
    {
        int index = tabCursor + firstTab;
        String row = GraphicsUtil.split(entryData, "\u001e")[index];
        if(title == null)
            contentY = 2 + rowHeight;
        else
            contentY = 2 + rowHeight + nameBackStart.getHeight();
        currentParts = GraphicsUtil.split(row, "+");
        for(int i = 0; i < currentParts.length; i++)
            contentY += measureItem(currentParts[i]);

        String last = currentParts[currentParts.length - 1];
        selectedCard = 0;
        groupStart = findGroupStart(last);
        lastCard = findGroupEnd(last);
        cardStart = groupStart;
        // Rows that fit below contentY, capped at the group size: panelHeight 290, contentY 150
        // and rowHeight 20 give 7 rows, or 4 if the group has only 4 cells.
        int fit = (panelHeight - contentY) / cardHeight;
        visibleCards = fit > lastCard - groupStart + 1 ? lastCard - groupStart + 1 : fit;
        animFrame = 0;
    }

    /**
     * The kind is the part's first character, but the full part must also be a group name, or the
     * part adds 0. 'B' adds 90, and 'G' or 'O' add one row per cell, so a group covering cells
     * 3..6 adds 4 rows; any other kind adds 0.
     */
    private int measureItem(String part)
    {
        int group;
        if((group = findGroupStart(part)) == -1)
            return 0;
        switch(part.charAt(0))
        {
        default:
            break;

        case 'B':
            return 90;

        case 'G':
        case 'O':
            int end = findGroupEnd(part);
            return (end - group + 1) * rowHeight;
        }
        return 0;
    }

    /**
     * Draws a part by its first character: 'B' as a card at y, and 'M' as the card list, which
     * places itself at contentY instead of y. Other kinds and unknown names draw nothing.
     */
    private void drawItem(Graphics graphics, String part, int y)
    {
        int group;
        if((group = findGroupStart(part)) == -1)
            return;
        switch(part.charAt(0))
        {
        case 'B':
            drawCard(graphics, y, group);
            return;

        case 'M':
            drawCardList(graphics);
            break;
        }
    }

    /**
     * A 'B' group's cells are read by position: cell 0 holds comma-separated animation numbers,
     * cell 1 the text at the card's bottom right, and cells 2..4 three 'current/max' stats.
     */
    private void drawCard(Graphics graphics, int y, int group)
    {
        graphics.setColor(0xffffff);
        graphics.drawRect(2, y, 88, 90);
        graphics.drawImage(levelBack, 4, y + 90, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedText(graphics, cellData[group + 1], 84, y + 90, 0xffffff, 0xff2f2f, Graphics.BOTTOM | Graphics.RIGHT);
        // The first paint parses the frame list, leaving empty fields at 0, and looks up the
        // animation. Later paints draw it, passing half the app frame count.
        if(levelSprite == null)
        {
            String fields[] = GraphicsUtil.split(cellData[group], ",");
            levelFrames = new int[fields.length];
            for(int j = 0; j < levelFrames.length; j++)
                if(fields[j].length() > 0)
                    levelFrames[j] = Integer.parseInt(fields[j]);

            levelSprite = Actor.lookupAnimation(levelFrames[0]);
        } else
        {
            levelSprite.paint(graphics, levelFrames, 46, (y + 90) - 28, 1, ChatApp.frameCount >> 1);
        }
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        // The tab bar sits to the right of the 88-pixel card box at its top edge.
        drawTabBar(graphics, 94, y);
        tabBarY = y;
        int rowY = y + rowHeight;
        // Stat rows start 25 pixels below the first list row and sit 11 pixels apart.
        for(int index = 0; index < 3; index++)
        {
            drawStatBar(graphics, cellData[(group + 2) + index], 94, rowY + 25, index);
            rowY += 11;
        }

    }

    /**
     * Draws visibleCards rounded frames from contentY + 3, each cardHeight tall, with a light
     * middle ring on the selected row. Each row's label is then overlaid at x 5 and its value
     * right-aligned 20 pixels from the right edge. The final draw flag is set only for the
     * selected row when its text is wider than its limit.
     */
    private void drawCardList(Graphics graphics)
    {
        int y = contentY + 3;
        int width = (ChatApp.screenWidth - 92) - 20;
        for(int index = 0; index < visibleCards; index++)
        {
            graphics.setColor(0x040404);
            graphics.drawRoundRect(94, y, width, cardHeight - 1, 14, 14);
            if(index != selectedCard)
                graphics.setColor(0x808080);
            else
                graphics.setColor(0xf6f6f6);
            graphics.drawRoundRect(95, y + 1, width - 2, (cardHeight - 2) - 1, 12, 12);
            graphics.setColor(0x040404);
            graphics.drawRoundRect(96, y + 2, width - 4, (cardHeight - 4) - 1, 10, 10);
            y += cardHeight;
        }

        int cardY = contentY + 6;
        for(int index = 0; index < visibleCards; index++)
        {
            if(index != selectedCard)
                graphics.setColor(0xa19dab);
            else
                graphics.setColor(0xffffff);
            labels[cardStart + index].draw(graphics, 48, 5, cardY - 3, index == selectedCard && labels[cardStart + index].lineWidth > 82);
            int valueWidth = values[cardStart + index].lineWidth;
            // On a 240-pixel screen, a 100-pixel value starts at 240-20-100 = 120; a 130-pixel
            // value would give 90, so it is held at 99.
            int valueX = (ChatApp.screenWidth - 20) - valueWidth <= 99 ? 99 : (ChatApp.screenWidth - 20) - valueWidth;
            values[cardStart + index].draw(graphics, 48, valueX, cardY - 3, index == selectedCard && valueWidth > values[cardStart + index].maxWidth);
            cardY += cardHeight;
        }

        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        // The scrollbar appears only when the group has more cells than visible rows; its position
        // is the selected cell's offset from groupStart.
        if(groupStart + visibleCards < lastCard + 1)
            ChatApp.drawScrollbar(graphics, ChatApp.screenWidth - 11, contentY, cardY - contentY, lastCard - groupStart + 1, (cardStart + selectedCard) - groupStart);
        animFrame++;
    }

    /**
     * Outlines the panel from just below the title cap height down to panelHeight.
     */
    private void drawBorder(Graphics graphics)
    {
        graphics.setColor(0x9abdc6);
        graphics.drawRect(1, nameBackStart.getHeight() + 1, ChatApp.screenWidth - 2, (panelHeight - nameBackStart.getHeight()) - 1);
    }

    /**
     * Draws the visible tab slots from x, each slotWidth wide with a one-pixel gap; the cursor
     * slot is one pixel taller, uses the selected corner and colours, and its label sits one pixel
     * lower. Arrows that shift with frameCount & 3 mark hidden tabs on either side, and a line
     * under the strip ends after the last slot. Returns the strip height.
     */
    private int drawTabBar(Graphics graphics, int x, int y)
    {
        int tabX = x;
        for(int index = 0; index < visibleTabs; index++)
        {
            if(index != tabCursor)
            {
                drawFramedBox(graphics, cornerImage, 0x403f3d, frameColors, tabX, y + 1, slotWidth, rowHeight + 3);
                graphics.setColor(0x919499);
                graphics.drawString(tabNames[firstTab + index], tabX + 6, y + 6, Graphics.TOP | Graphics.LEFT);
            } else
            {
                drawFramedBox(graphics, ChatApp.selectedCorner, 0, ChatApp.selectedFrameColors, tabX, y + 1, slotWidth, rowHeight + 4);
                graphics.setColor(0xffffff);
                graphics.drawString(tabNames[firstTab + index], tabX + 6, y + 7, Graphics.TOP | Graphics.LEFT);
            }
            tabX += slotWidth + 1;
        }

        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        int arrowOffset = ChatApp.frameCount & 3;
        if(firstTab > 0)
            graphics.drawImage(ChatApp.arrowImage, x - arrowOffset, y + 10, Graphics.TOP | Graphics.RIGHT);
        if(firstTab + visibleTabs < tabNames.length)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Flipped horizontally, the left arrow points right.
            directGraphics.drawImage(ChatApp.arrowImage, tabX + arrowOffset, y + 10, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        graphics.setColor(0x293542);
        graphics.drawLine(x, (y + 1 + rowHeight) + 4, tabX, (y + 1 + rowHeight) + 4);
        return rowHeight + 3;
    }

    /**
     * Gives the first cell index of the named group: 0 for the first group, otherwise the previous
     * group's running total, and -1 when no group has that name.
     */
    private int findGroupStart(String name)
    {
        switch(findGroupIndex(name))
        {
        case -1:
            return -1;

        case 0:
            return 0;

        default:
            return groupEnds[findGroupIndex(name) - 1];
        }
    }

    /**
     * Gives the last cell index of the named group, one less than its running total.
     */
    private int findGroupEnd(String name)
    {
        int index = findGroupIndex(name);
        return groupEnds[index] - 1;
    }

    /**
     * Searches for an exact name match; when names repeat, the first match wins.
     */
    private int findGroupIndex(String name)
    {
        for(int i = 0; i < groupNames.length; i++)
            if(groupNames[i].equals(name))
                return i;

        return -1;
    }

    /**
     * Splits text into n items and returns 2n slots, with keys in 0..n-1 and values in n..2n-1 at
     * the same offset. An item without the separator keeps its whole text as the value and leaves
     * its key null: 'hp:5' followed by 'x' gives {hp, null, 5, x}.
     */
    private static String[] splitKeyValues(String text, String delimiter, String separator)
    {
        String parts[] = GraphicsUtil.split(text, delimiter);
        int length = parts.length;
        int keyLength = separator.length();
        String result[] = new String[length << 1];
        for(int index = 0; index < length; index++)
        {
            int at = parts[index].indexOf(separator);
            switch(at)
            {
            case -1:
                result[length + index] = parts[index];
                break;

            default:
                result[index] = parts[index].substring(0, at);
                result[length + index] = parts[index].substring(at + keyLength);
                break;
            }
        }

        return result;
    }

    public final int[] handlePointer(int[] pointer)
    {
        // Taps are ignored while another screen covers this one. Soft-key taps become -6 and -7
        // actions. In the tab strip, a tap left of x 94 or past the last slot is sent as KEY_NUM4
        // or KEY_NUM6 when tabs are hidden on that side, and a tap on a slot selects it. A tap at
        // either end of the scrollbar column is sent as UP or DOWN.
        if(pointer != null)
        {
            if(ChatApp.isCovered(this))
                return null;
            if(ChatApp.isLeftSoftKeyHit(pointer))
                handleAction(-6);
            else
            if(ChatApp.isRightSoftKeyHit(pointer))
                handleAction(-7);
            else
            if(ChatApp.hitTest(pointer, 84, tabBarY, (slotWidth + 1) * visibleTabs + 20, rowHeight + 4))
            {
                if(pointer[0] < 94)
                {
                    if(firstTab > 0)
                        handleAction(Canvas.KEY_NUM4);
                } else
                if(pointer[0] >= 94 + (slotWidth + 1) * visibleTabs)
                {
                    if(firstTab + visibleTabs < tabNames.length)
                        handleAction(Canvas.KEY_NUM6);
                } else
                {
                    // The slot comes from the x offset: with slotWidth 40, a tap at x 140 gives
                    // (140-94)/41 = 1.
                    tabCursor = (pointer[0] - 94) / (slotWidth + 1);
                    updateSelection();
                }
            } else
            if(ChatApp.hitTest(pointer, ChatApp.screenWidth - 11, contentY, 6, visibleCards * cardHeight + contentY))
            {
                if(pointer[1] < contentY + 3)
                    handleAction(Canvas.UP);
                else
                if(pointer[1] > visibleCards * cardHeight + contentY - 3)
                    handleAction(Canvas.DOWN);
            }
        }
        return null;
    }

    /**
     * Parses 'current/max' and draws the icon, an outlined bar and the digits to its right; a stat
     * containing 'N' draws nothing. Negative current is clamped to 0 for the bar only. The fill is
     * current*40/max + 1 pixels, so 15/30 gives 21, and max 0 fills the bar. Kind 2 with a
     * non-zero max shows only the current number.
     */
    private void drawStatBar(Graphics graphics, String stat, int x, int y, int kind)
    {
        if(stat.indexOf("N") != -1)
            return;
        int slash = stat.indexOf("/");
        int current = Integer.parseInt(stat.substring(0, slash));
        int max = Integer.parseInt(stat.substring(slash + 1));
        if(current < 0)
            current = 0;
        drawIcon(graphics, x, y, kind);
        y += 2;
        graphics.setColor(0xffffff);
        graphics.drawRect((x + 2) + 13, y, 42, 4);
        graphics.setColor(barColors[kind]);
        if(max == 0)
            graphics.fillRect((x + 3) + 13, y + 1, 41, 3);
        else
            graphics.fillRect((x + 3) + 13, y + 1, (current * 40) / max + 1, 3);
        if(kind == 2 && max != 0)
            drawDigits(graphics, ((x + 10) + 13) + 40, y, stat.substring(0, slash), 0);
        else
            drawDigits(graphics, ((x + 10) + 13) + 40, y, stat, 0);
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
    }

    /**
     * Icons sit side by side, 13 pixels apart, in cardImage; shifting the image left by kind * 13
     * brings one icon under the clip.
     */
    private void drawIcon(Graphics graphics, int x, int y, int kind)
    {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(cardImage, x - kind * 13, y, 0);
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
    }

    /**
     * Each character gets a 7 by 9 clip cell, and the sprite sheet is shifted so digit d shows
     * from column 7d, while row picks a 9-pixel band. '-' uses column 70, and '+' and ':' use
     * column 77. '/' is a black diagonal, and other characters leave the cell blank.
     */
    private void drawDigits(Graphics graphics, int x, int y, String text, int row)
    {
        for(int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            graphics.setClip(x, y, 7, 9);
            if (c >= '0' && c <= '9')
            {
                graphics.drawImage(numberSprites, x - 7 * (c - '0'), y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else if (c == '-')
            {
                graphics.drawImage(numberSprites, x - 70, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else if (c == '+')
            {
                graphics.drawImage(numberSprites, x - 77, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else if (c == ':')
            {
                graphics.drawImage(numberSprites, x - 77, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else if (c == '/')
            {
                graphics.setColor(0);
                graphics.drawLine(x, y + 9, x + 7, y);
            }
            x += 7;
        }

    }

    /**
     * Draws the name-back pieces across the top and the title centred in white, then returns the
     * cap height plus 2 so paint moves content below it.
     */
    private int drawTitleBar(Graphics graphics, int y)
    {
        int capWidth = nameBackStart.getWidth();
        int middleWidth = nameBackMiddle.getWidth();
        int height = nameBackStart.getHeight();
        graphics.setClip(0, y, ChatApp.screenWidth, height);
        // The middle piece is tiled between the start cap and a mirrored end cap, and the whole
        // bar is centred. At capWidth 240 with 20 pixel caps and a 16 pixel middle: count 12, startX
        // 4.
        int count = (ChatApp.screenWidth - 2 * capWidth) / middleWidth;
        int startX = (ChatApp.screenWidth - 2 * capWidth - count * middleWidth) / 2;
        graphics.drawImage(nameBackStart, startX, y, 0);
        int x = startX + capWidth;
        for(int index = 0; index < count; index++)
        {
            graphics.drawImage(nameBackMiddle, x, y, 0);
            x += middleWidth;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawImage(nameBackStart, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        graphics.setColor(0xffffff);
        graphics.drawString(title, ChatApp.screenWidth / 2, (nameBackStart.getHeight() - ChatApp.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        return height + 2;
    }

    /**
     * Clips to the box and fills it, then draws one border per colour, each inset one pixel more.
     * The corner image goes at the top left and again, mirrored, at the top right.
     */
    private static void drawFramedBox(Graphics graphics, Image image, int fillColor, int[] borderColors, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        for(int index = 0; index < borderColors.length; index++)
        {
            graphics.setColor(borderColors[index]);
            graphics.drawRect(x + index, y + index, (width - 2 * index) - 1, height);
        }

        graphics.drawImage(image, x, y, 0);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The mirrored corner sits flush with the right edge.
        directGraphics.drawImage(image, x + width, y, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * The text is drawn nine times in the outline colour at every one-pixel offset, then once in
     * the fill colour on top, which gives a one-pixel outline.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outline, int fill, int anchor)
    {
        graphics.setColor(outline);
        for(int dx = -1; dx <= 1; dx++)
        {
            for(int dy = -1; dy <= 1; dy++)
                graphics.drawString(text, x + dx, y + dy, anchor);

        }

        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }
}
