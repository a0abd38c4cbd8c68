/*
 * Shows a picker of ten slots arranged in a ring, with an animated figure in the middle, and
 * reports the chosen slot back through ChatApp. The constructor splits a descriptor string at its
 * first '{' and first '}'. Text before the brace feeds parseHeader, which reads the command list,
 * the title and per-slot digits. Text between the braces feeds parseEntries, whose first option
 * value supplies the animation ids. Keys and taps change selectedIndex through handleAction and
 * handlePointer, and paint reads it each frame, so the slot coordinate tables in handlePointer and
 * paintSouls must stay identical.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements BattleCallback so it can sit in ChatApp.session.messages. The close path in
 * handleAction removes this instance from there, and processMessages ignores its vector and
 * returns 0.
 */
public final class SoulPickScreen implements BattleCallback {
      private Image nameBackFirst;
      private Image nameBackSecond;
      private Image soulGround;
      private Image soulBall;
      private Image soulEquipment;
      private Image soulSelected;
      private Image soulStar;
      /**
       * Static and shared by every instance; each constructor reloads it, and the static drawPanel
       * reads it for its corner decorations.
       */
      public static Image cornerImage;
      private int screenWidth;
      private int screenHeight;
      private String title;
      /**
       * Filled by Overlay.parseInfo from the "(c:" header token. Index 0 prefixes the select
       * command, index 2 is sent on close when non-empty, and indexes 1 and 3 are the left and
       * right footer labels.
       */
      public String[] commands;
      public Image background;
      private String[] optionKeys;
      private String[] optionValues;
      private AnimationData soulView;
      /**
       * Parsed from the comma list in optionValues[0]; the first id picks the animation, and the
       * whole array is passed to its paint call.
       */
      private int[] soulIds;
      private String[] entryNames;
      /**
       * Cumulative option counts per entry, so entry i's options occupy optionKeys from
       * entryEnds[i-1] up to entryEnds[i].
       */
      private int[] entryEnds;
      /**
       * Per-slot ball frame index; paintSouls cuts soulBall into six frames, so each value must be
       * 0 to 5.
       */
      public int[] soulTypes = new int[10];
      /**
       * A value of 1 makes paintSouls draw the animated star over that slot.
       */
      public int[] soulEquipped = new int[10];
      /**
       * Always kept in 0..9 by the wrap-around logic in handleAction and by the hit loop in
       * handlePointer.
       */
      public int selectedIndex = 0;   

      /**
       * Ring colours for drawPanel, from the outermost ring inward; the array length sets how many
       * rings are drawn.
       */
      public static final int[] shadowColors = {12900056, 2700353, 13756650, 2700609};

      public SoulPickScreen(String data) {
            this.screenWidth = ChatApp.screenWidth;
            this.screenHeight = ChatApp.screenHeight;
            this.nameBackFirst = ChatApp.loadImage("nameback1");
            this.nameBackSecond = ChatApp.loadImage("nameback2");
            this.soulGround = ChatApp.loadImage("soulground");
            this.soulBall = ChatApp.loadImage("soulball");
            this.soulEquipment = ChatApp.loadImage("soulequipment");
            this.soulSelected = ChatApp.loadImage("soulselected");
            this.soulStar = ChatApp.loadImage("soulstar");
            cornerImage = ChatApp.loadImage("corner1");
            // Only the first '{' and the first '}' are used, so the header itself must not contain
            // a '}'.
            int start = data.indexOf("{");
            int end = data.indexOf("}");
            parseHeader(data.substring(0, start));
            parseEntries(data.substring(start + 1, end));
      }


      public final int handleAction(int key) {
            // Built before the key is handled, so the select key sends the prefix, a space, and
            // the index as it stood when the key arrived.
            String command = new StringBuffer().append(this.commands[0]).append(" ").append(this.selectedIndex).toString();
            switch (ChatApp.mapKey(key)) {
                  // The close path sends commands[2] only when it is non-empty, then drops this
                  // screen from the session's message list whether or not anything was sent.
                  case -7:
                        if (this.commands[2].length() != 0) {
                              ChatApp.sendCommand(this.commands[2]);
                        }

                        ChatApp.session.messages.removeElement(this);
                        break;
                  case -6:
                        ChatApp.sendCommand(command);
                        break;
                  case Canvas.UP:
                  case Canvas.LEFT:
                  case Canvas.KEY_NUM2:
                  case Canvas.KEY_NUM4:
                        // Stepping back from slot 0 wraps to 9; stepping forward from 9 wraps to 0
                        // below, so the ten slots form a closed ring.
                        if(this.selectedIndex == 0){
                              this.selectedIndex = 9;
                        }else{  
                              this.selectedIndex --;
                        }
                        break;
                  case Canvas.RIGHT:
                  case Canvas.DOWN:
                  case Canvas.KEY_NUM6:
                  case Canvas.KEY_NUM8:
                        if(this.selectedIndex == 9){
                              this.selectedIndex = 0;
                        }else{
                              this.selectedIndex++;
                        }
                        break;
                  default:
            }

            return 0;
      }

      public final void paint(Graphics g) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if(this.background != null) g.drawImage(this.background, 0, 0, 0);
            ChatApp.drawNamedImage(g,"touc",0,0,screenWidth,screenHeight);
            if(this.title != null) this.drawTitleBar(g, 0);
            this.paintSouls(g);
            if(this.commands != null) drawFooter(g, this.commands[1], this.commands[3], false);
      }

      public final int[] handlePointer(int[] pointer) {       
            int nameHeight = nameBackFirst.getHeight();
            // Top-left corners of the ten slots, clockwise from the top, before the title-bar
            // offset is added; these must match the tables in paintSouls.
            int[] x = {130,175,192,174,130,75,30,14,31,75};
            int[] y = {26,59,111,163,196,195,163,111,58,25};
            if(pointer != null) {
                  // Taps in the 50-by-30 boxes at the bottom-left and bottom-right corners stand
                  // in for the left and right soft keys, which sit under the footer labels.
                  if(ChatApp.hitTest(pointer, 0, this.screenHeight - ChatApp.lineHeight - 5, 50, 30)) {
                        this.handleAction(-6);
                  }else if(ChatApp.hitTest(pointer, ChatApp.screenWidth - 50, this.screenHeight - ChatApp.lineHeight - 5, 50, 30)) {
                        this.handleAction(-7);
                  }
                  for(int i=0;i<x.length;i++) {
                        // The box matches the selection overlay, which is drawn 10 px up and left
                        // of the slot; only half of soulSelected's width counts because that image
                        // holds two side-by-side animation frames.
                        if (ChatApp.hitTest(pointer, x[i] - 10, y[i] - 10 + nameHeight, soulSelected.getWidth() / 2, soulSelected.getHeight())) {
                              this.selectedIndex = i;
                        }
                  }
            }

            return null;
      }

      public final byte processMessages(Vector messages) {
            return 0;
      }

      private void parseHeader(String data) {
            // Scanning starts 10 characters past the '<'. If there is no '<', indexOf gives -1, so
            // scanning starts at position 9.
            int index = data.indexOf("<") + 10;
            int endIndex = data.indexOf(">");
            // Each step moves index just past the next ')'. When none is left, indexOf gives -1,
            // index becomes 0, and the index > 0 test stops the loop.
            while (index > 0 && index < endIndex) {
                  if (data.startsWith("(c:", index)) {
                        String args = data.substring(index + "(c:".length(), data.indexOf(')', index));
                        int split;
                        if ((split = args.indexOf("|")) > 0) {
                              // The first '|' splits the arguments only when '[' follows it;
                              // otherwise the split moves to the second '|'. For example, "a|b|c"
                              // gives parseInfo("a|b", "c"), while "a|[x]" gives parseInfo("a",
                              // "[x]").
                              if (split < args.length() - 1 && args.charAt(split + 1) != '[') {
                                    split = args.indexOf('|', split + 1);
                              }

                              this.commands = Overlay.parseInfo(args.substring(0, split), args.substring(split + 1));
                        } else {
                              this.commands = Overlay.parseInfo(args, "");
                        }
                  } else if (data.startsWith("(title:", index)) {
                        this.title = data.substring(index + "(title:".length(), data.indexOf(')', index));
                  } else if (data.startsWith("(l:", index)) {
                        GraphicsUtil.setSource(data.substring(index + "(l:".length(), data.indexOf(')', index)), 0, ",");
                        // The "(l:" token carries two comma-separated digit strings: the ball
                        // types, then the equipped flags.
                        String typeDigits =  GraphicsUtil.nextToken();
                        String equippedDigits =  GraphicsUtil.nextToken();
                        for(int i=0;i<10;i++){
                              // A single digit applies to all ten slots, so "3" fills every slot
                              // with 3. Any longer string is read one digit per slot, so it needs
                              // at least ten digits.
                              if(typeDigits.length() == 1){
                                    this.soulTypes[i] = Integer.parseInt(String.valueOf(typeDigits.toCharArray()[0]));
                              }else{
                                    this.soulTypes[i] = Integer.parseInt(String.valueOf(typeDigits.toCharArray()[i]));
                              }
                        }
                        for(int i=0;i<10;i++){
                              if(equippedDigits.length() == 1){
                                    this.soulEquipped[i] = Integer.parseInt(String.valueOf(equippedDigits.toCharArray()[0]));
                              }else{
                                    this.soulEquipped[i] = Integer.parseInt(String.valueOf(equippedDigits.toCharArray()[i]));
                              }
                        }
                  }

                  index = data.indexOf(')', index) + 1;
            }

      }

      private void parseEntries(String data) {
            String[] entries =  GraphicsUtil.split(data, "\u001c");
            this.entryEnds = new int[entries.length];
            this.entryNames = new String[entries.length];
            String[][] entryOptions = new String[entries.length][];

            int totalOptions = 0;
            int i;
            int index;
            for(i = 0; i < entryOptions.length; ++i) {
                  index = entries[i].indexOf("\u001d");
                  this.entryNames[i] = entries[i].substring(0, index);
                  entryOptions[i] = splitPairs(entries[i].substring(index + 1), "\u001d", ":");
                  // entryEnds holds the running total of options up to and including entry i
                  totalOptions += entryOptions[i].length / 2;
                  this.entryEnds[i] = totalOptions;
            }

            totalOptions = this.entryEnds[entries.length - 1];
            this.optionKeys = new String[totalOptions];
            this.optionValues = new String[totalOptions];
            // Entry 0 goes to position 0; each later entry starts where the previous one ended.
            // For example, option counts of 2 and 3 give entryEnds {2, 5}, so entry 1 fills slots
            // 2 to 4. The shift by one halves splitPairs' output, whose first half holds keys and
            // second half holds values.
            System.arraycopy(entryOptions[0], 0, this.optionKeys, 0, entryOptions[0].length >> 1);
            System.arraycopy(entryOptions[0], entryOptions[0].length >> 1, this.optionValues, 0, entryOptions[0].length >> 1);

            for(i = 1; i < entryOptions.length; ++i) {
                  System.arraycopy(entryOptions[i], 0, this.optionKeys, this.entryEnds[i - 1], entryOptions[i].length >> 1);
                  System.arraycopy(entryOptions[i], entryOptions[i].length >> 1, this.optionValues, this.entryEnds[i - 1], entryOptions[i].length >> 1);
            }
            // soulView is still null when this runs from the constructor, so the ids are always
            // parsed here on construction.
            if(this.soulView == null) {
                  String[] parts = GraphicsUtil.split(this.optionValues[0], ",");
                  this.soulIds = new int[parts.length];

                  for(index = 0; index < this.soulIds.length; ++index) {
                        // Empty parts, as in "5,,7", leave their id at the array default of 0.
                        if(parts[index].length() > 0) {
                              this.soulIds[index] = Integer.parseInt(parts[index]);
                        }
                  }

                  this.soulView = Actor.lookupAnimation(this.soulIds[0]);
            }
      }

      private void paintSouls(Graphics g) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int nameHeight = nameBackFirst.getHeight();
            // Everything in the slot area is shifted down by the title-bar height so it clears the
            // bar drawn by drawTitleBar.
            g.drawImage(this.soulGround, 0, nameHeight, 0);
            int[] x = {130,175,192,174,130,75,30,14,31,75};
            int[] y = {26,59,111,163,196,195,163,111,58,25};
            // The frame and icon strips are cut from their sheets on every paint. soulBall holds
            // six equal-width frames and soulEquipment holds ten, one icon per slot.
            Image[] ballFrames = new Image[6];
            for(int i = 0;i < ballFrames.length;i++){
                  ballFrames[i] = Image.createImage(this.soulBall, i * this.soulBall.getWidth() / 6, 0, this.soulBall.getWidth() / 6, this.soulBall.getHeight(), 0);
            }
            Image[] equipmentIcons = new Image[10];
            for(int i = 0;i < equipmentIcons.length;i++){
                  equipmentIcons[i] = Image.createImage(this.soulEquipment, i * this.soulEquipment.getWidth() / 10,0,this.soulEquipment.getWidth() / 10,this.soulEquipment.getHeight(), 0);
            }
            for(int i = 0;i < x.length;i++){
                  // The ball is chosen by the slot's type, while the icon below it is chosen by
                  // the slot position i, so icon i always appears at slot i.
                  g.drawImage(ballFrames[this.soulTypes[i]], x[i], y[i] + nameHeight, 0);
                  if(this.soulEquipped[i] == 1){
                        drawSoulFrame(g,this.soulStar,x[i] - 2,y[i] + nameHeight);
                  }
                  g.drawImage(equipmentIcons[i], x[i] + 5, y[i] + nameHeight + 12, 0);
            }

            // Drawn after all slots so the selection marker sits on top of them.
            drawHalfImage(g, this.soulSelected, x[this.selectedIndex] - 10, y[this.selectedIndex] + nameHeight - 10);

            if(this.soulView != null) {
                  // Drawn centred 15 px below the screen middle and advanced by
                  // ChatApp.frameCount. If lookupAnimation returned null during parsing, the else
                  // branch retries the lookup on each paint until it succeeds.
                  this.soulView.paint(g, this.soulIds, this.screenWidth / 2, this.screenHeight / 2 + 15, 1, ChatApp.frameCount);
            } else {
                  this.soulView = Actor.lookupAnimation(this.soulIds[0]);
            }
      }

      private static void drawSoulFrame(Graphics g, Image img, int x, int y) {
            // Plays six frames, each held for two frameCount ticks, in a 12-tick cycle. For
            // example, frameCount 29 gives 29 % 12 = 5, which selects frame 2, whose source x is
            // width / 6 * 2.
            int modulo = ChatApp.frameCount % 12;
            if (modulo == 0 || modulo == 1) {
                  g.drawRegion(img, 0, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 2 || modulo == 3) {
                  g.drawRegion(img, img.getWidth() / 6, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 4 || modulo == 5) {
                  g.drawRegion(img, img.getWidth() / 6 * 2, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 6 || modulo == 7) {
                  g.drawRegion(img, img.getWidth() / 6 * 3, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 8 || modulo == 9) {
                  g.drawRegion(img, img.getWidth() / 6 * 4, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 10 || modulo == 11) {
                  g.drawRegion(img, img.getWidth() / 6 * 5, 0, img.getWidth() / 6, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            }
      }

      private static void drawHalfImage(Graphics g, Image img, int x, int y) {
            // Alternates between the left and right halves of the image, each held for two ticks,
            // in a 4-tick cycle.
            int modulo = ChatApp.frameCount % 4;
            if (modulo == 0 || modulo == 1) {
                  g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (modulo == 2 || modulo == 3) {
                  g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.LEFT | Graphics.TOP);
            }
      }

      private static String[] splitPairs(String data, String separator, String pairSep) {
            String[] rows =  GraphicsUtil.split(data, separator);
            int rowsLength = rows.length;
            int pairSepLength = pairSep.length();
            String[] result = new String[rowsLength << 1];

            for(int i = 0; i < rowsLength; ++i) {
                  int index = -1;
                  switch(index = rows[i].indexOf(pairSep)) {
                        case -1:
                              // A row without the pair separator becomes a value whose key stays
                              // null.
                              result[rowsLength + i] = rows[i];
                              break;
                        default:
                              result[i] = rows[i].substring(0, index);
                              result[rowsLength + i] = rows[i].substring(index + pairSepLength);
                  }
            }

            return result;
      }

      private int drawTitleBar(Graphics g, int y) {
            int capWidth = nameBackFirst.getWidth();
            int tileWidth = nameBackSecond.getWidth();
            int nameHeight = nameBackFirst.getHeight();
            g.setClip(0, y, ChatApp.screenWidth, nameHeight);
            // The middle is tiled with as many whole tiles as fit, and the leftover space is split
            // evenly at both ends. For example, a width of 240, a cap of 20 and a tile of 16 give
            // 12 tiles, 8 spare pixels and a start x of 4, so the right cap ends at 236.
            int tileCount = (ChatApp.screenWidth - capWidth * 2) / tileWidth;
            int x = (ChatApp.screenWidth - capWidth * 2 - tileCount * tileWidth) / 2;
            g.drawImage(nameBackFirst, x, y, 0);
            x += capWidth;

            for(int i = 0; i < tileCount; ++i) {
                  g.drawImage(nameBackSecond, x, y, 0);
                  x += tileWidth;
            }

            // The right cap reuses the left cap image, flipped horizontally.
            DirectUtils.getDirectGraphics(g).drawImage(nameBackFirst, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
            g.setColor(16777215);
            // The text is centred vertically from y 0, not from the y parameter. This matches only
            // because paint passes 0.
            g.drawString(this.title, ChatApp.screenWidth / 2, (nameBackFirst.getHeight() - ChatApp.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
            // The clip is restored to the full screen before returning, so later drawing is not
            // limited to the bar. paint ignores the returned height.
            return nameHeight + 2;
      }

      private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            // Four black copies offset by one pixel give a one-pixel outline, and the white copy
            // is drawn last so it lands on top.
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(16777215);
            g.drawString(text, x, y, anchor);
      } 

      public static void drawPanel(Graphics g, int x, int y, int w, int h) {
            // The panel reaches 2 px above y and its height grows by 4, so it frames text drawn at
            // y.
            int top = y - 2;
            h += 4;
            int ringX = x;
            int ringY = top;
            int ringW = w + 1;
            int ringH = h + 1;
            int arcW = 17;
            int arcH = 12;
            for(int i = 0; i < shadowColors.length; ++i) {
                  g.setColor(shadowColors[i]);
                  ringW -= 2;
                  ringH -= 2;
                  arcW -= 2;
                  arcH -= 2;
                  // Each ring shrinks by 2 in width, height and arc and shifts 1 px right and
                  // down, so the rings nest with a 1 px inset. The first ring is at (x, y-2) with
                  // size w-1 by h+3 (using the caller's h) and arc 15 by 10.
                  GraphicsUtil.drawRoundedFrame(g, ringX++, ringY++, ringW, ringH, arcW, arcH);
            }
            
            GraphicsUtil.drawCornerImages(g,cornerImage,x,top,w,h);
      }

      private void drawFooter(Graphics g, String leftText, String rightText, boolean drawBoth) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int textWidth;
            // With drawBoth set, one full-width panel holds both labels. paint passes false, so
            // each label normally gets its own panel below.
            if(leftText != null && rightText != null && drawBoth) {
                  drawPanel(g, 0, this.screenHeight - (ChatApp.lineHeight + 10), this.screenWidth, ChatApp.lineHeight + 5);
                  this.drawOutlinedText(g, leftText, 8, this.screenHeight - (ChatApp.lineHeight + 8), Graphics.TOP | Graphics.LEFT);
                  this.drawOutlinedText(g, rightText, this.screenWidth - 8, this.screenHeight - (ChatApp.lineHeight + 8), Graphics.TOP | Graphics.RIGHT);
            } else {
                  if(leftText != null) {
                        textWidth = ChatApp.font.stringWidth(leftText);
                        // Each panel is the label's width plus 20, leaving 10 px of padding on
                        // each side of the text.
                        drawPanel(g, 0, this.screenHeight - (ChatApp.lineHeight + 7), textWidth + 20, ChatApp.lineHeight + 5);
                        this.drawOutlinedText(g, leftText, 10, this.screenHeight - (ChatApp.lineHeight + 5), Graphics.TOP | Graphics.LEFT);
                  }

                  if(rightText != null) {
                        textWidth = ChatApp.font.stringWidth(rightText);
                        drawPanel(g, this.screenWidth - textWidth - 20, this.screenHeight - (ChatApp.lineHeight + 7), textWidth + 20, ChatApp.lineHeight + 5);
                        // The right label is left-anchored at 10 px inside its panel, so it stays
                        // flush with the panel that is pinned to the right screen edge.
                        this.drawOutlinedText(g, rightText, this.screenWidth - textWidth - 10, this.screenHeight - (ChatApp.lineHeight + 5), Graphics.TOP | Graphics.LEFT);
                  }
            }

      }
}
