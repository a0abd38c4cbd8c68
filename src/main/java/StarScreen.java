/*
 * Shows a star-animation panel built from one text message. A header of parenthesised options sets
 * the title, layout mode and soft-key labels, and a brace-delimited body of grouped key:value
 * items supplies an id list for an animation. The constructor parses both parts, loads five star
 * images and sets the static active flag. paint then draws the background, box, title, a
 * frame-driven star animation chosen by layoutMode, the item animation and the buttons. Either
 * soft key, pressed or tapped, passes a button label to ChatApp.showScreen, removes this object
 * from ChatApp.session.messages and clears active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StarScreen implements BattleCallback
{
  public Image    starImage;
  public Image    star3Image;
  public Image    star4Image;
  public Image    star5Image;
  public Image    starBlueImage;
  private String  title;
  public String[] buttonLabels;
  public Image    background;
  private String[] cellLabels;
  private String[] cellData;
  private AnimationData renderer;
  private int[]    itemIds;
  private String[] groupNames;
  private int[]    groupEnds;
  public static boolean active = false;
  private int      layoutMode = 0;

  /**
   * Sets the shared ChatApp.screenHeight to 320 for all code that reads it. Text outside the first
   * '{' and the first '}' is ignored, and a missing brace makes substring throw.
   */
  public StarScreen(String data) {
    ChatApp.screenHeight = 320;
    int openBrace = data.indexOf("{");
    int closeBrace = data.indexOf("}");
    parseHeader(data.substring(0, openBrace));
    parseBody(data.substring(openBrace + 1, closeBrace));
    this.starImage = ChatApp.loadImage("star");
    this.star3Image = ChatApp.loadImage("star3");
    this.star4Image = ChatApp.loadImage("star4");
    this.star5Image = ChatApp.loadImage("star5");
    this.starBlueImage = ChatApp.loadImage("star_blue");
    active = true;
  }

  /**
   * -6 and -7 pick the left and right actions from buttonLabels[0] and [2], if there are buttons,
   * and close the screen, which clears active.
   */
  public final int handleAction(int key)
  {
    switch (ChatApp.mapKey(key))
    {
    case -6:
      if (this.buttonLabels != null)
        ChatApp.showScreen(this.buttonLabels[0]);
      // Removal from the message list happens even when there are no buttons.
      ChatApp.session.messages.removeElement(this);
      active = false;
      break;
    case -7:
      if (this.buttonLabels != null)
        ChatApp.showScreen(this.buttonLabels[2]);
      ChatApp.session.messages.removeElement(this);
      active = false;
    }
    return 0;
  }

  public final void paint(Graphics g) {
    // The clip is the framed box: with 320 that is 160 rows from y 80, so the title at y 88 shows.
    g.setClip(0, ChatApp.screenHeight / 4, ChatApp.screenWidth, ChatApp.screenHeight - ChatApp.screenHeight / 4 * 2);
    if (this.background != null)
      g.drawImage(this.background, 0, 0, 0);
    ChatApp.drawNamedImage(g, "toua", 0, ChatApp.screenHeight / 4, ChatApp.screenWidth, ChatApp.screenHeight - ChatApp.screenHeight / 2);
    if (this.title != null)
      drawTitle(g);
    paintStars(g);
    paintFrame(g);
    // The painted labels are entries 1 and 3, while handleAction uses entries 0 and 2.
    if (this.buttonLabels != null)
      ChatApp.ui.drawButtons(g, this.buttonLabels[1], this.buttonLabels[3], false);
  }

  private static void paintFrame(Graphics g) {
    ChatApp.ui.drawBox(g, 0, ChatApp.screenHeight / 4, ChatApp.screenWidth, ChatApp.screenHeight - ChatApp.screenHeight / 2);
  }

  public final byte processMessages(Vector messages) {
    return 0;
  }

  private void parseHeader(String header) {
    // Scanning starts eight characters after the first '<' and stops at the first '>'; with no '<'
    // at all it starts at 7.
    int start = header.indexOf("<") + 8;
    int end = header.indexOf(">");
    // Each pass jumps past the next ')', so unknown options are skipped. When no ')' remains,
    // indexOf gives -1, start becomes 0 and the loop ends.
    for (; (start > 0) && (start < end); start = header.indexOf(')', start) + 1) {
      if (header.startsWith("(c:", start)) {
        int close = header.indexOf(')', start);
        String part = header.substring(start + 3, close);
        int bar = part.indexOf("|");
        if (bar > 0)
        {
          // A '|' not followed by '[' is skipped in favour of the next '|', if there is one, so the
          // first pair may itself contain one '|'.
          if ((bar < part.length() - 1) && (part.charAt(bar + 1) != '[') && (part.indexOf('|', bar + 1) > 0))
            bar = part.indexOf('|', bar + 1);
          // The split pair goes to Overlay.parseInfo. With no '|' after the first character, the
          // whole part is the first argument and the second is empty.
          this.buttonLabels = Overlay.parseInfo(part.substring(0, bar), part.substring(bar + 1));
        }
        else {
          this.buttonLabels = Overlay.parseInfo(part, "");
        }
      }
      else if (header.startsWith("(title:", start)) {
        this.title = header.substring(start + "(title:".length(), header.indexOf(')', start));
      } else if (header.startsWith("(l:", start)) {
        // A non-numeric layout value throws. Values other than 0 and 1 select the single star5
        // layout in paintStars.
        this.layoutMode = Integer.parseInt(header.substring(start + "(l:".length(), header.indexOf(')', start)));
      }
    }
  }

  /**
   * Groups are split by \034, the first \035 ends the group name, and the rest are key:value
   * items. groupEnds holds running item counts, so group g fills cellLabels and cellData from
   * groupEnds[g-1].
   */
  private void parseBody(String body)
  {
    String[] rows = GraphicsUtil.split(body, "\034");
    int length = rows.length;
    this.groupEnds = new int[length];
    this.groupNames = new String[length];
    String[][] parts = new String[length][];
    int total = 0;
    // For "A\035x:1\035y:2\034B\035z:3" the groups give pairs [x,y,1,2] and [z,3], so groupEnds is
    // [2,3], cellLabels [x,y,z] and cellData [1,2,3]. A row without \035 makes substring throw.
    for (int idx = 0; idx < parts.length; idx++) {
      String row = rows[idx];
      int sep = row.indexOf("\035");
      this.groupNames[idx] = row.substring(0, sep);
      parts[idx] = splitPairs(row.substring(sep + 1), "\035", ":");
      // parts holds keys and then values, so half its length is the group's item count.
      total += (parts[idx].length >> 1);
      this.groupEnds[idx] = total;
    }
    int totalItems;
    this.cellLabels = new String[totalItems = this.groupEnds[length - 1]];
    this.cellData = new String[totalItems];
    System.arraycopy(parts[0], 0, this.cellLabels, 0, parts[0].length >> 1);
    System.arraycopy(parts[0], parts[0].length >> 1, this.cellData, 0, parts[0].length >> 1);
    for (int j = 1; j < parts.length; j++) {
      System.arraycopy(parts[j], 0, this.cellLabels, this.groupEnds[j - 1], parts[j].length >> 1);
      System.arraycopy(parts[j], parts[j].length >> 1, this.cellData, this.groupEnds[j - 1], parts[j].length >> 1);
    }
    // The first value of the first group is a comma list of ids; blank entries stay 0, and the
    // first id selects the animation.
    if (this.renderer == null) {
      String[] fields = GraphicsUtil.split(this.cellData[0], ",");
      this.itemIds = new int[fields.length];
      for (int k = 0; k < this.itemIds.length; k++)
        if (fields[k].length() > 0)
          this.itemIds[k] = Integer.parseInt(fields[k]);
      this.renderer = Actor.lookupAnimation(this.itemIds[0]);
    }
  }

  private void paintStars(Graphics g)
  {
    // Mode 0 draws the cycling blue star and two star3 halves, mode 1 draws the plain star and two
    // star4 halves, and any other mode draws one star5 half.
    if (this.layoutMode == 0)
    {
      drawStarBlue(g, (ChatApp.screenWidth - this.starBlueImage.getHeight()) / 2 - 15, (ChatApp.screenHeight - this.starBlueImage.getHeight()) / 2 + 36);
      drawStarPairAlt(g, this.star3Image, 10, ChatApp.screenHeight / 4 + 40);
      drawStarPair(g, this.star3Image, ChatApp.screenWidth - this.star3Image.getWidth() / 2 - 10, ChatApp.screenHeight / 4 + 33);
    }
    else if (this.layoutMode == 1) {
      drawStarPair(g, this.starImage, (ChatApp.screenWidth - 80) / 2, (ChatApp.screenHeight - 50) / 2 + 13);
      drawStarPairAlt(g, this.star4Image, 10, ChatApp.screenHeight / 4 + 30);
      drawStarPair(g, this.star4Image, ChatApp.screenWidth - this.star3Image.getWidth() / 2 - 10, ChatApp.screenHeight / 4 + 23);
    } else {
      drawHalfStarVertical(g, this.star5Image, (ChatApp.screenWidth - 80) / 2, (ChatApp.screenHeight - 50) / 2 + 10);
    }
    if (this.renderer != null)
      this.renderer.paint(g, this.itemIds, ChatApp.screenWidth / 2, ChatApp.screenHeight / 2 + 25, 1, ChatApp.frameCount);
    else {
      // A null lookup is retried on each paint; once it succeeds, the item animation draws from
      // the next paint on.
      this.renderer = Actor.lookupAnimation(this.itemIds[0]);
    }
    // Restoring the full clip lets paintFrame and the buttons, drawn after this call, reach
    // outside the box.
    g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
  }

  /**
   * Draws the left half of the image on an even frameCount and the right half on an odd one, so
   * the two halves alternate each frame.
   */
  private static void drawStarPair(Graphics g, Image img, int x, int y)
  {
    if (ChatApp.frameCount % 2 == 0)
      g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if (ChatApp.frameCount % 2 == 1)
      g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws exactly as drawStarPair does.
   */
  private static void drawStarPairAlt(Graphics g, Image img, int x, int y)
  {
    if (ChatApp.frameCount % 2 == 0)
      g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if (ChatApp.frameCount % 2 == 1)
      g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Alternates the top and bottom halves of the image by frameCount parity.
   */
  private static void drawHalfStarVertical(Graphics g, Image img, int x, int y)
  {
    int frame = ChatApp.frameCount % 2;
    if (frame == 0)
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if (frame == 1)
      g.drawRegion(img, 0, img.getHeight() >> 1, img.getWidth(), img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Treats the image as a 2x2 grid and shows each quarter for two frames, in the order top-left,
   * top-right, bottom-left, bottom-right, in an 8-frame cycle; frameCount 5 shows the bottom-left
   * quarter.
   */
  private void drawStarBlue(Graphics g, int x, int y)
  {
    int frame = ChatApp.frameCount % 8;
    if ((frame == 0) || (frame == 1))
      g.drawRegion(this.starBlueImage, 0, 0, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if ((frame == 2) || (frame == 3))
      g.drawRegion(this.starBlueImage, this.starBlueImage.getWidth() >> 1, 0, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if ((frame == 4) || (frame == 5))
      g.drawRegion(this.starBlueImage, 0, this.starBlueImage.getHeight() >> 1, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
    else if ((frame == 6) || (frame == 7))
      g.drawRegion(this.starBlueImage, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns keys in the first half and values in the second, both in input order. An item with no
   * separator gets a null key and keeps the whole item as its value. Only the first separator
   * splits, so "x:1:2" yields key x and value 1:2.
   */
  private static String[] splitPairs(String body, String delimiter, String keySeparator)
  {
    String[] parts = GraphicsUtil.split(body, delimiter);
    int length = parts.length;
    int keyLength = keySeparator.length();
    String[] result = new String[length << 1];
    for (int index = 0; index < length; index++)
      switch (parts[index].indexOf(keySeparator))
      {
      case -1:
        result[length + index] = parts[index];
        break;
      default:
        result[index] = parts[index].substring(0, parts[index].indexOf(keySeparator));
        result[length + index] = parts[index].substring(parts[index].indexOf(keySeparator) + keyLength);
      }
    return result;
  }

  /**
   * Soft-key taps are routed to handleAction as -6 and -7, which still pass through
   * ChatApp.mapKey; the result is null for every input.
   */
  public final int[] handlePointer(int[] pointer) {
    if (pointer == null)
      return null;
    if (ChatApp.isLeftSoftKeyHit(pointer))
      handleAction(-6);
    else if (ChatApp.isRightSoftKeyHit(pointer))
      handleAction(-7);

    return null;
  }

  /**
   * Draws the title in white (0xFFFFFF), centred, 8 pixels below the top of the box.
   */
  private int drawTitle(Graphics g) {
    g.setColor(16777215);
    g.drawString(this.title, ChatApp.screenWidth / 2, ChatApp.screenHeight / 4 + 8, Graphics.TOP | Graphics.HCENTER);

    return 31;
  }
}
