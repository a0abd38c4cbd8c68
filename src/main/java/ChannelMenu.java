/*
 * Shows a tabbed chat view with one message list per channel, handles keys and screen taps for it,
 * and files incoming server lines into those lists. loadChannels must run first: it parses the
 * channel list and allocates the per-channel arrays that every other method indexes with
 * selectedChannel. handleServerMessage wraps each incoming line into a TextPanel, and addMessage
 * stores it in bounded per-channel Vectors. handleAction and handlePointer move the tab cursor,
 * scroll position and selection, and paint draws tabs, rows and scrollbar from that same state.
 * Channel on/off flags are static: they are kept in the record store under "channelopen" and sent
 * to the server by toggleChannel.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChannelMenu implements BattleCallback
{
    /**
     * Maximum messages kept per channel index, so channel 0 keeps 80. addMessage uses 20 for any
     * index past the end of this table.
     */
    public static final int[] CHANNEL_LIMITS = { 80, 40, 30, 20, 40, 50 };
    /**
     * Per channel, the index of the first message drawn. Together with selectedIndex it gives the
     * highlighted message as scrollOffset + selectedIndex.
     */
    public int[] scrollOffset;
    /**
     * Per channel, the highlighted row counted from scrollOffset, not from the start of the list.
     */
    public int[] selectedIndex;
    /**
     * Parallel static arrays filled by loadChannels. They are shared with the static settings and
     * toggle methods.
     */
    public static String[] channelNames;
    public static String[] channelIds;
    /**
     * False means messages for that channel are dropped on arrival. loadChannelStates and
     * toggleChannel set the flags.
     */
    public static boolean[] channelEnabled;
    /**
     * Absolute channel index. The left/right and tab-tap handlers keep it in step with
     * firstChannel + tabCursor.
     */
    public int selectedChannel;
    /**
     * Filled from the selected message's label when FIRE is handled and read by buildMenu to
     * decide which options appear.
     */
    public String goodsId;
    public String goodsName;
    public String chatName;
    /**
     * Pixel bounds of the message area. Their difference is the height budget passed to
     * countFittingItems.
     */
    public int listTop;
    public int listBottom;
    /**
     * Ten colours in two halves of five. Each colour draws one inset ring of a tab, outermost
     * first.
     */
    public static final int tabColors[] =
    {
        12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604
    };
    /**
     * Number of tab slots drawn at once, capped at the channel count by loadChannels.
     */
    public int visibleChannels;
    /**
     * Index of the channel in the leftmost tab slot. tabCursor is the highlighted slot within the
     * visible ones.
     */
    public int firstChannel;
    public int tabCursor;
    public static final int tabWidth;
    /**
     * Per-channel lists of TextPanel, oldest first. A single panel can sit in several lists at
     * once.
     */
    public Vector[] messageLists;

    public ChannelMenu()
    {
        // The list starts below the tab strip and ends one text line plus 40 px above the bottom,
        // which leaves room for the buttons and the hint box.
        listTop = ChatApp.lineHeight + 10;
        listBottom = ChatApp.screenHeight - 40 - ChatApp.lineHeight;
    }

    static 
    {
        // loadChannels repeats this expression to work out how many tabs fit across the screen.
        tabWidth = ChatApp.buttonSize / 2 + 16;
    }

    /**
     * Every key returns the same value, -1000. The close keys (-7 or pound) detach this view from
     * the session without returning early, so the later branches are still tested.
     */
    public final int handleAction(int key)
    {
        int action = ChatApp.mapKey(key);
        if(key == -7 || key == Canvas.KEY_POUND)
        {
            ChatApp.session.messages.removeElement(this);
            ChatApp.session.activeLevel = 0;
        }
        // Key 5 sends the selected channel's id, prefixed with a control character, as a command.
        if(key == Canvas.KEY_NUM5)
            ChatApp.sendCommand((new StringBuffer()).append("\034").append(channelIds[selectedChannel]).toString());
        else
        if(action == Canvas.UP)
        {
            // Moves the highlight up a row, or scrolls back one message once the highlight is
            // already on the top row.
            if(selectedIndex[selectedChannel] > 0)
                selectedIndex[selectedChannel]--;
            else
            if(scrollOffset[selectedChannel] > 0)
                scrollOffset[selectedChannel]--;
            // Scrolling can bring a taller message into view so that fewer rows fit. The highlight
            // is then pulled back to the last fitting row, or to 0.
            if(selectedIndex[selectedChannel] >= countFittingItems(listBottom - listTop, true))
                selectedIndex[selectedChannel] = Math.max(countFittingItems(listBottom - listTop, true) - 1, 0);
        } else
        if(action == Canvas.DOWN)
        {
            // Scrolls only while messages remain below the window. Example: with 10 messages,
            // offset 6 and 4 fitting, 6+4 is not below 10, so nothing moves.
            int fitting = countFittingItems(listBottom - listTop, true);
            if(selectedIndex[selectedChannel] < fitting - 1)
                selectedIndex[selectedChannel]++;
            else
            if(scrollOffset[selectedChannel] + fitting < messageLists[selectedChannel].size())
                scrollOffset[selectedChannel]++;
            if(selectedIndex[selectedChannel] >= countFittingItems(listBottom - listTop, true))
                selectedIndex[selectedChannel] = Math.max(countFittingItems(listBottom - listTop, true) - 1, 0);
        } else
        if(key == -6 || action == Canvas.FIRE)
        {
            int messageIndex;
            // An empty channel, or a selection past the end, clears the three fields so the menu
            // leaves out the person and goods options.
            if((messageIndex = scrollOffset[selectedChannel] + selectedIndex[selectedChannel]) < messageLists[selectedChannel].size())
            {
                // The label holds goodsId, chatName and goodsName in that order, as built by
                // handleServerMessage. Missing values were appended as the text "null", which is
                // why buildMenu tests for that text.
                GraphicsUtil.setSource(((TextPanel)messageLists[selectedChannel].elementAt(messageIndex)).label, 0, "\033");
                goodsId = GraphicsUtil.nextToken();
                chatName = GraphicsUtil.nextToken();
                goodsName = GraphicsUtil.nextToken();
            } else
            {
                goodsId = null;
                chatName = null;
                goodsName = null;
            }
            String menu;
            // buildMenu gives null when no option was added. Otherwise the menu markup is queued
            // on ChatApp.messages.
            if((menu = buildMenu()) != null)
                ChatApp.messages.addElement(menu);
        } else
        if(action == Canvas.LEFT)
        {
            // Moves the cursor left, else scrolls the strip left, else wraps to the last page with
            // the cursor in the rightmost slot.
            if(tabCursor > 0)
                tabCursor--;
            else
            if(firstChannel > 0)
                firstChannel--;
            else
            {
                tabCursor = visibleChannels - 1;
                firstChannel = channelNames.length - visibleChannels;
            }
            // The selected channel moves in step with the cursor and wraps from the first channel
            // to the last.
            if(selectedChannel > 0)
                selectedChannel--;
            else
                selectedChannel = channelNames.length - 1;
            // A newly selected channel opens at its newest message.
            scrollToEnd();
        } else
        if(action == Canvas.RIGHT)
        {
            // Going right past the last channel wraps all three indexes back to zero.
            if(tabCursor < visibleChannels - 1)
                tabCursor++;
            else
            if(firstChannel + tabCursor < channelNames.length - 1)
                firstChannel++;
            if(selectedChannel < channelNames.length - 1)
                selectedChannel++;
            else
                selectedChannel = firstChannel = tabCursor = 0;
            scrollToEnd();
        } else
        if(key == Canvas.KEY_NUM0)
            scrollToEnd();
        // paint and countFittingItems start reading the list at scrollOffset, so it must not be
        // left negative.
        if(scrollOffset[selectedChannel] < 0)
            scrollOffset[selectedChannel] = 0;
        return -1000;
    }

    public final void paint(Graphics graphics)
    {
        // Draws the background, the tabs, then messages from scrollOffset downward. The height
        // test runs before each message is drawn, so the last message may run past listBottom.
        int first = scrollOffset[selectedChannel];
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        ChatApp.drawNamedImage(graphics, "tou5", 0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        int row = 0;
        paintChannelTabs(graphics);
        int rowY = 0;
        for(int k = first; k < messageLists[selectedChannel].size(); k++)
        {
            TextPanel textpanel = (TextPanel)messageLists[selectedChannel].elementAt(k);
            if(rowY > listBottom - listTop)
                break;
            if(row == selectedIndex[selectedChannel])
            {
                // The highlight bar is filled before the text so the text stays on top of it.
                graphics.setClip(0, listTop + rowY, ChatApp.screenWidth - 13, textpanel.totalHeight);
                graphics.setColor(2196636);
                graphics.fillRect(5, listTop + rowY, ChatApp.screenWidth - 13, textpanel.totalHeight);
            }
            textpanel.paintLines(graphics, 5, listTop + rowY);
            rowY += textpanel.totalHeight;
            row++;
        }

        // The scrollbar appears only when some messages were not drawn. Its position is the
        // absolute index of the selected message.
        if(row < messageLists[selectedChannel].size())
            ChatApp.drawScrollbar(graphics, ChatApp.screenWidth - 11, listTop + 4, (listBottom - listTop) - 10, messageLists[selectedChannel].size(), scrollOffset[selectedChannel] + selectedIndex[selectedChannel]);
        ChatApp.ui.drawButtons(graphics, "\u4E92\u52A8", "\u53D6\u6D88", false);
        // The centred box frames the key-5 hint that is drawn just below.
        ChatApp.ui.drawBox(graphics, (ChatApp.screenWidth - 2 * ChatApp.buttonSize - 14) / 2, (ChatApp.screenHeight - ChatApp.lineHeight) - 10, 2 * ChatApp.buttonSize + 14, ChatApp.lineHeight + 5);
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("5\u952E\u53D1\u8A00", ChatApp.screenWidth / 2, ChatApp.screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Returns null when the tap is used or the view is covered, and returns the point unchanged
     * when nothing here handles it.
     */
    public final int[] handlePointer(int point[])
    {
        if(point != null)
        {
            if(ChatApp.isCovered(this))
                return null;
            // The scroll arrows bob with the frame counter, so their hit boxes move the same way;
            // they map to keys 2 and 8, which mapKey turns into up and down.
            if(ChatApp.hitTest(point, ChatApp.screenWidth - 20, 20 - ChatApp.frameCount % 4, 20, 20))
            {
                handleAction(Canvas.KEY_NUM2);
                return null;
            }
            if(ChatApp.hitTest(point, ChatApp.screenWidth - 20, (ChatApp.screenHeight - 20) + ChatApp.frameCount % 4, 20, 20))
            {
                handleAction(Canvas.KEY_NUM8);
                return null;
            }
            // Taps inside the message list pick a row.
            if(point[1] > listTop && point[1] < listBottom)
            {
                // Walk down the visible messages until the tapped row is reached
                int rowBottom = listTop;
                int row;
                // Adds up message heights from the top of the list until the tap is passed; row - 1
                // is then the tapped row. Tapping below the last message overshoots by one extra
                // step.
                for(row = 0; point[1] > rowBottom;)
                {
                    if(scrollOffset[selectedChannel] + row >= messageLists[selectedChannel].size())
                    {
                        row++;
                        break;
                    }
                    rowBottom += ((TextPanel)messageLists[selectedChannel].elementAt(scrollOffset[selectedChannel] + row)).totalHeight;
                    row++;
                }

                // A first tap on a row selects it, and a second tap on the same row acts as FIRE.
                // Example: listTop 30 with rows 20 px high and a tap at y=45 gives row 0. A tap
                // below the rows that fit scrolls to the end instead.
                if(row - 1 < countFittingItems(listBottom - listTop, true))
                    if(selectedIndex[selectedChannel] == row - 1)
                        handleAction(-6);
                    else
                        selectedIndex[selectedChannel] = row - 1;
                else
                    scrollToEnd();
                return null;
            }
            // Tab-strip taps pick a slot from x. Example: with tabWidth 40, x=100 gives
            // (100-15)/40 = slot 2.
            if(point[1] < listTop && point[0] > 15 && point[0] < 15 + visibleChannels * tabWidth)
            {
                tabCursor = (point[0] - 15) / tabWidth;
                selectedChannel = firstChannel + tabCursor;
                scrollToEnd();
                return null;
            }
            // Bottom-left acts as FIRE (-6), bottom-right as close (-7), and bottom-centre as key
            // 5. The corner checks come first, so they win where the regions overlap.
            if(point[1] > ChatApp.screenHeight - 30 && point[1] < ChatApp.screenHeight && point[0] < ChatApp.buttonSize * 2 + 5)
            {
                handleAction(-6);
                return null;
            }
            if(point[1] > ChatApp.screenHeight - 30 && point[1] < ChatApp.screenHeight && point[0] > ChatApp.screenWidth - ChatApp.buttonSize * 2 - 5)
            {
                handleAction(-7);
                return null;
            }
            if(point[1] > ChatApp.screenHeight - 30 && point[1] < ChatApp.screenHeight && point[0] > ChatApp.screenWidth / 2 - ChatApp.buttonSize && point[0] < ChatApp.screenWidth / 2 + ChatApp.buttonSize)
            {
                handleAction(Canvas.KEY_NUM5);
                return null;
            }
        }
        return point;
    }

    /**
     * Ignores the vector and always returns 0.
     */
    public final byte processMessages(Vector messages)
    {
        return 0;
    }

    // Channel list is "name,id" entries separated by '|'
    public final void loadChannels(String list)
    {
        // The part after the last '|' is added after the loop. So text with no '|' gives one
        // entry, and a trailing '|' gives an empty last entry.
        Vector entries = new Vector();
        int start = 0;
        int i;
        for(i = 0; i < list.length(); i++)
            if(list.charAt(i) == '|')
            {
                entries.addElement(list.substring(start, i));
                start = i + 1;
            }

        entries.addElement(list.substring(start));
        channelNames = new String[entries.size()];
        channelIds = new String[entries.size()];
        entries.copyInto(channelNames);
        for(i = 0; i < channelNames.length; i++)
        {
            // The id is taken after the first comma and the name before it. An entry with no comma
            // makes the name substring throw.
            channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
            channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
        }

        // Arrays are created only while channelEnabled is null, that is on the first load. Later
        // loads keep the existing lists and flags whatever the new channel count.
        if(channelEnabled == null)
        {
            channelEnabled = new boolean[channelNames.length];
            scrollOffset = new int[channelNames.length];
            selectedIndex = new int[channelNames.length];
            messageLists = new Vector[channelNames.length];
            i = 0;
            while(i < messageLists.length) 
                messageLists[i++] = new Vector();
        }
        // Tabs that fit in the width minus 30 px of margin. Example: width 240 and buttonSize 48
        // give tabWidth 40 and 210/40 = 5 slots.
        visibleChannels = (ChatApp.screenWidth - 30) / (ChatApp.buttonSize / 2 + 16);
        visibleChannels = visibleChannels <= channelNames.length ? visibleChannels : channelNames.length;
        // Stored flags override the freshly created ones.
        loadChannelStates();
    }

    private static void saveChannelStates()
    {
        // Writes one character per channel, so flags true,false,true become "101". The string is
        // flushed to the record store at once.
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        do
        {
            if(i >= channelEnabled.length)
                break;
            stringbuffer.append(channelEnabled[i] ? "1" : "0");
            i++;
        } while(true);
        ChatApp.recordStore.saveString("channelopen", stringbuffer.toString());
        ChatApp.flushStore();
    }

    private static void loadChannelStates()
    {
        String states;
        // Any character other than '1' means disabled. Channels beyond the stored string keep
        // their current flag, and with nothing stored every channel is enabled.
        if((states = (String)ChatApp.recordStore.loadValue("channelopen", 0)) != null)
        {
            int i = 0;
            do
            {
                // Bounded by the stored string and by the current channel list.
                if(i >= states.length() || i >= channelEnabled.length)
                    break;
                if(states.charAt(i) == '1')
                    channelEnabled[i] = true;
                else
                    channelEnabled[i] = false;
                i++;
            } while(true);
        } else
        {
            int j = 0;
            while(j < channelEnabled.length) 
                channelEnabled[j++] = true;
        }
    }

    private String buildMenu()
    {
        // Options are appended as "|[command]label" pieces after the menu header. Which ones
        // appear depends on marker text in the channel name and on whether a chat name or goods id
        // was read.
        String menu = "<menu(tou:5)>\u8BF7\u9009\u62E9\u64CD\u4F5C";
        if(channelNames[selectedChannel].indexOf("\u7CFB\u7EDF") < 0)
            menu = (new StringBuffer()).append(menu).append("|[\034c7]\u9891\u9053\u53D1\u8A00").toString();
        // The name "a" is excluded as well as null and "null". Four person options are then added,
        // each carrying chatName.
        if(!"a".equals(chatName) && chatName != null && !chatName.equals("null"))
            menu = (new StringBuffer()).append(menu).append("|[\033<input(@)(x:chatfb 1 ").append(chatName).append(" )>\u8BF7\u8F93\u5165\u5BF9\u8BDD\u5185\u5BB9\uFF1A").append("]\u8DDF\u4ED6\u79C1\u804A|[chatfb 2 ").append(chatName).append("]\u67E5\u770B\u8D44\u6599|[chatfb 3 ").append(chatName).append("]\u52A0\u4E3A\u597D\u53CB|[chatfb 4 ").append(chatName).append("]\u5C4F\u853D\u6B64\u4EBA").toString();
        if(goodsId != null && !goodsId.equals("null"))
            menu = (new StringBuffer()).append(menu).append("|[chatgoods check ").append(goodsId).append("]\u67E5\u770B").append(goodsName).toString();
        if(channelNames[selectedChannel].indexOf("\u4E92\u52A8") >= 0)
            menu = (new StringBuffer()).append(menu).append("|[\033channelsSet]\u8BBE\u5B9A\u9891\u9053").toString();
        if(channelNames[selectedChannel].indexOf("\u7CFB\u7EDF") < 0)
            menu = (new StringBuffer()).append(menu).append("|[\034f1]\u5723\u65E8\u804A\u5929").toString();
        // The header alone is 17 characters, so a length under 20 means no option was appended.
        if(menu.length() < 20)
            return null;
        else
            return menu;
    }

    public static void showChannelSettings()
    {
        // Lists only channels whose names contain neither marker text. Each entry's command ends
        // in the channel index, which toggleChannel reads back, and its status is wrapped in ESC
        // colour codes.
        StringBuffer stringbuffer = new StringBuffer("<menu(tou:5)>\u8BBE\u7F6E\u5404\u4E2A\u9891\u9053\u5F00\u5173");
        for(int i = 0; i < channelEnabled.length; i++)
        {
            if(channelNames[i].indexOf("\u4E92\u52A8") < 0 && channelNames[i].indexOf("\u7CFB\u7EDF") < 0)
            {
                stringbuffer.append((new StringBuffer()).append("|[\033channelSet").append(i).append("]\u4FEE\u6539").toString());
                stringbuffer.append(channelNames[i]);
                stringbuffer.append("<");
                if(channelEnabled[i])
                    stringbuffer.append("\0333\u63A5\u6536\u4E2D\033a");
                else
                    stringbuffer.append("\0331\u4E0D\u63A5\u6536\033a");
                stringbuffer.append(">");
            }
        }

        ChatApp.messages.addElement(stringbuffer.toString());
    }

    public static void toggleChannel(String command)
    {
        // Only the final character is read, as one digit, so a command ending "channelSet3"
        // toggles channel 3. A command ending in '?' is ignored.
        if(command.endsWith("?"))
            return;
        int channel = command.charAt(command.length() - 1) - '0';
        channelEnabled[channel] = !channelEnabled[channel];
        // The full flag string, such as "channelswitch 101", goes to the server. It is then saved
        // locally, and a notice of the new state is queued.
        StringBuffer stringbuffer = new StringBuffer("channelswitch ");
        for(int j = 0; j < channelEnabled.length; j++)
            if(channelEnabled[j])
                stringbuffer.append('1');
            else
                stringbuffer.append('0');

        ChatApp.sendCommand(stringbuffer.toString());
        saveChannelStates();
        stringbuffer.setLength(0);
        stringbuffer.append("<pmg>\u4F60\u5F00\u59CB");
        if(channelEnabled[channel])
            stringbuffer.append("\0333\u63A5\u6536\033a");
        else
            stringbuffer.append("\0331\u8FC7\u6EE4\033a");
        stringbuffer.append(channelNames[channel]);
        stringbuffer.append("\u7684\u4FE1\u606F\u4E86");
        ChatApp.messages.addElement(stringbuffer.toString());
    }

    public final void handleServerMessage(String message)
    {
        // The displayed text is everything after the sender name. An unknown channel id is dropped
        // unless it is "f1", and a disabled channel is dropped too.
        int nameEnd = Overlay.findNameEnd(message);
        String text = message.substring(nameEnd + 1);
        String channelId = extractChannel(message);
        int channel;
        if((channel = indexOfChannel(channelId)) == -1 && !"f1".equals(channelId))
            return;
        if(channel >= 0 && channel < channelNames.length && !channelEnabled[channel])
            return;
        String goodsId = null;
        String chatName = null;
        String goodsName = null;
        // Goods and name fields are parsed only once channel ids are loaded.
        if(channelIds != null)
        {
            if(message.indexOf("(goodsid:") != -1)
            {
                // Reads the text between "id:" and the next ")" as "name|id". A goods field with
                // no '|' makes the substring throw.
                String goodsField = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")));
                int bar = goodsField.indexOf("|");
                goodsName = goodsField.substring(0, bar);
                goodsId = goodsField.substring(bar + 1);
            }
            if(message.indexOf("(name:") != -1)
                chatName = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
        }
        int offset = 0;
        char colorCode = '9';
        int maxWidth = ChatApp.screenWidth - 16;
        TextPanel textpanel;
        // Label holds the ESC-separated fields read back when the message is selected
        (textpanel = new TextPanel(57, listBottom)).label = (new StringBuffer()).append(goodsId).append("\033").append(chatName).append("\033").append(goodsName).toString();
        // Wraps the text into lines no wider than maxWidth. The colour escape active at the end of
        // one line carries into the next, starting from '9'.
        while(offset < text.length()) 
        {
            TextLayout textlayout;
            offset = (textlayout = new TextLayout()).parseText(text, offset, maxWidth, colorCode, '9');
            colorCode = TextLayout.currentEscape;
            textpanel.appendLine(textlayout);
        }
        // "f1" messages are copied into every channel whose name lacks the system marker text.
        if("f1".equals(channelId))
        {
            for(int i = 0; i < channelNames.length; i++)
                if(channelNames[i].indexOf("\u7CFB\u7EDF") < 0)
                    addMessage(textpanel, i);

        } else
        if(channel >= 0 && channel < channelNames.length)
        {
            if(messageLists != null)
                addMessage(textpanel, channel);
            // Non-system messages of the other channels are also mirrored into channel 0.
            if(channel != 0 && channelNames[channel].indexOf("\u7CFB\u7EDF") < 0)
                addMessage(textpanel, 0);
        }
    }

    private void addMessage(TextPanel textpanel, int channel)
    {
        // The same TextPanel object is added to every target list, not a copy.
        messageLists[channel].addElement(textpanel);
        int limit;
        if(channel >= CHANNEL_LIMITS.length)
            limit = 20;
        else
            limit = CHANNEL_LIMITS[channel];
        // Drops the oldest message once over the limit. If this channel is on screen, the scroll
        // offset shrinks by one so the same messages stay in view, or the highlight moves up when
        // the offset is already 0.
        if(messageLists[channel].size() > limit)
        {
            messageLists[channel].removeElementAt(0);
            if(selectedChannel == channel)
                if(scrollOffset[selectedChannel] > 0)
                    scrollOffset[selectedChannel]--;
                else
                if(selectedIndex[selectedChannel] > 0)
                    selectedIndex[selectedChannel]--;
        }
        // Follows new messages only when the highlight was on the previous newest one. Example: 10
        // messages with offset 5 and row 4 point at index 9; after the add the size is 11 and 9
        // equals 11-2.
        if(selectedChannel == channel && scrollOffset[selectedChannel] + selectedIndex[selectedChannel] == messageLists[selectedChannel].size() - 2)
            scrollToEnd();
    }

    private static String extractChannel(String message)
    {
        // Returns the text between "(chnl:" and the next ")". A match at position 0 also gives
        // null.
        int start = message.indexOf("(chnl:");
        int end;
        if(start <= 0 || (end = message.indexOf(")", start + 1)) <= start)
            return null;
        else
            return message.substring(start + 6, end);
    }

    private static int indexOfChannel(String id)
    {
        // Linear search that returns the first channel whose id equals the given one, or -1.
        if(channelIds == null || id == null)
            return -1;
        for(int j = 0; j < channelIds.length; j++)
            if(channelIds[j] != null && id.equals(channelIds[j]))
                return j;

        return -1;
    }

    private void paintChannelTabs(Graphics graphics)
    {
        // Frames the list area, then draws each visible tab as nested rectangles that shrink by 1
        // px per side for each palette step, followed by the first character of its name.
        ChatApp.ui.drawBox(graphics, 0, listTop - 5, ChatApp.screenWidth, (ChatApp.screenHeight - listTop - ChatApp.lineHeight) - 12);
        graphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        int tabX = 15;
        int halfPalette = tabColors.length / 2;
        for(int channel = firstChannel; channel < firstChannel + visibleChannels; channel++)
        {
            // First half of the palette is the selected tab, second half the others
            for(int l = 0; l < halfPalette; l++)
            {
                if(selectedChannel == channel)
                    graphics.setColor(tabColors[l]);
                else
                    graphics.setColor(tabColors[l + halfPalette]);
                graphics.fillRect(tabX + l, 0, tabWidth - 2 * l, (ChatApp.lineHeight + 4) - 2 * l);
            }

            if(selectedChannel == channel)
            {
                graphics.setColor(0xffffff);
                graphics.drawString(channelNames[channel].substring(0, 1), tabX + 8, 2, 0);
            } else
            {
                graphics.setColor(0xc3c3c3);
                graphics.drawString(channelNames[channel].substring(0, 1), tabX + 8, 1, 0);
            }
            tabX += tabWidth;
        }

        // The two arrows beside the cursor slot move with the frame counter. The right one is the
        // same image drawn mirrored through Nokia DirectGraphics.
        int arrowOffset = ChatApp.frameCount & 3;
        graphics.drawImage(ChatApp.iconImage, 15 + tabCursor * tabWidth - arrowOffset - 5, listTop - 10, Graphics.BOTTOM | Graphics.LEFT);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.drawImage(ChatApp.iconImage, 15 + (tabCursor + 1) * tabWidth + arrowOffset + 5, listTop - 10, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Counts messages whose combined height stays within the given height. Example: forward from
     * scrollOffset with heights 30, 30, 30 and height 70 gives 60 after two, then 90 > 70, so the
     * result is 2.
     */
    private int countFittingItems(int height, boolean fromTop)
    {
        int usedHeight = 0;
        if(fromTop)
        {
            for(int l = scrollOffset[selectedChannel]; l < messageLists[selectedChannel].size(); l++)
            {
                TextPanel textpanel = (TextPanel)messageLists[selectedChannel].elementAt(l);
                if((usedHeight += textpanel.totalHeight) > height)
                    return l - scrollOffset[selectedChannel];
            }

            // All remaining messages fit.
            return messageLists[selectedChannel].size() - scrollOffset[selectedChannel];
        }
        // Counting from the newest message backwards gives how many trailing messages fit in
        // the given height; scrollToEnd relies on this to pin the view to the bottom.
        for(int k = messageLists[selectedChannel].size() - 1; k >= 0; k--)
        {
            TextPanel textpanel = (TextPanel)messageLists[selectedChannel].elementAt(k);
            if((usedHeight += textpanel.totalHeight) > height)
                return (messageLists[selectedChannel].size() - 1) - k;
        }

        return messageLists[selectedChannel].size();
    }

    /**
     * Puts the newest message on the bottom row and highlights it. Example: 10 messages with 4
     * fitting give row 3 and offset 6, and 6+3 = 9 is the last index. An empty list, or a newest
     * message taller than the area, resets both values to 0.
     */
    public final void scrollToEnd()
    {
        int fitting;
        if((fitting = countFittingItems(listBottom - listTop, false)) == 0)
        {
            selectedIndex[selectedChannel] = scrollOffset[selectedChannel] = 0;
            return;
        } else
        {
            selectedIndex[selectedChannel] = fitting - 1;
            scrollOffset[selectedChannel] = (messageLists[selectedChannel].size() - 1) - selectedIndex[selectedChannel];
            return;
        }
    }
}
