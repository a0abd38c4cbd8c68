import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A modal overlay showing animated stars and an actor, built from a header and a brace-enclosed
 * body.
 */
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
  private String[] headParts;
  private String[] tailParts;
  private AnimationData renderer;
  private int[]    itemIds;
  private String[] groupNames;
  private int[]    groupEnds;
  public static boolean active = false;
  private int      layoutMode = 0;

  /**
   * Everything before '{' is the header and between '{' and '}' the body; a missing brace throws.
   */
  public StarScreen(String data) {
    ChatApp.screenHeight = 320;
    int i = data.indexOf("{");
    int j = data.indexOf("}");
    parseHeader(data.substring(0, i));
    parseBody(data.substring(i + 1, j));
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
    // Scanning starts 8 characters past '<', and each step moves past the next ')' until '>' is
    // reached or no ')' remains.
    int k = header.indexOf("<") + 8;
    int j = header.indexOf(">");
    for (; (k > 0) && (k < j); k = header.indexOf(41, k) + 1) {
      if (header.startsWith("(c:", k)) {
        int n = header.indexOf(41, k);
        String str = header.substring(k + 3, n);
        int m = str.indexOf("|");
        if (m > 0)
        {
          // A '|' not followed by '[' is skipped in favour of the next '|', if there is one, so the
          // first pair may itself contain one '|'.
          if ((m < str.length() - 1) && (str.charAt(m + 1) != '[') && (str.indexOf(124, m + 1) > 0))
            m = str.indexOf(124, m + 1);
          this.buttonLabels = Overlay.parseInfo(str.substring(0, m), str.substring(m + 1));
        }
        else {
          this.buttonLabels = Overlay.parseInfo(str, "");
        }
      }
      else if (header.startsWith("(title:", k)) {
        this.title = header.substring(k + "(title:".length(), header.indexOf(41, k));
      } else if (header.startsWith("(l:", k)) {
        // The offset uses the length of "(1:", which equals that of "(l:", so the number after the
        // tag is read correctly.
        this.layoutMode = Integer.valueOf(header.substring(k + "(1:".length(), header.indexOf(41, k))).intValue();
      }
    }
  }

  /**
   * Groups are split by \034, the first \035 ends the group name, and the rest are key:value
   * items. groupEnds holds running item counts, so group g fills headParts and tailParts from
   * groupEnds[g-1].
   */
  private void parseBody(String body)
  {
    String[] arrayOfString1 = GraphicsUtil.split(body, "\034");
    int i = arrayOfString1.length;
    this.groupEnds = new int[i];
    this.groupNames = new String[i];
    String[][] arrayOfArray = new String[i][];
    int i1 = 0;
    for (int i2 = 0; i2 < arrayOfArray.length; i2++) {
      String str = arrayOfString1[i2];
      int j = str.indexOf("\035");
      this.groupNames[i2] = str.substring(0, j);
      arrayOfArray[i2] = splitPairs(str.substring(j + 1), "\035", ":");
      i1 += (arrayOfArray[i2].length >> 1);
      this.groupEnds[i2] = i1;
    }
    int k;
    this.headParts = new String[k = this.groupEnds[(i - 1)]];
    this.tailParts = new String[k];
    System.arraycopy(arrayOfArray[0], 0, this.headParts, 0, arrayOfArray[0].length >> 1);
    System.arraycopy(arrayOfArray[0], arrayOfArray[0].length >> 1, this.tailParts, 0, arrayOfArray[0].length >> 1);
    for (int i3 = 1; i3 < arrayOfArray.length; i3++) {
      System.arraycopy(arrayOfArray[i3], 0, this.headParts, this.groupEnds[(i3 - 1)], arrayOfArray[i3].length >> 1);
      System.arraycopy(arrayOfArray[i3], arrayOfArray[i3].length >> 1, this.tailParts, this.groupEnds[(i3 - 1)], arrayOfArray[i3].length >> 1);
    }
    if (this.renderer == null) {
      // The first item's value is a comma list of ids; empty ids stay 0, and the first id picks
      // the actor.
      String str = this.tailParts[0];
      String[] arrayOfString2 = GraphicsUtil.split(str, ",");
      this.itemIds = new int[arrayOfString2.length];
      for (int j1 = 0; j1 < this.itemIds.length; j1++)
        if (arrayOfString2[j1].length() > 0)
          this.itemIds[j1] = Integer.parseInt(arrayOfString2[j1]);
      this.renderer = Actor.lookupAnimation(this.itemIds[0]);
    }
  }

  private void paintStars(Graphics g)
  {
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
    }if (this.renderer != null)
      this.renderer.paint(g, this.itemIds, ChatApp.screenWidth / 2, ChatApp.screenHeight / 2 + 25, 1, ChatApp.frameCount);
    else {
      this.renderer = Actor.lookupAnimation(this.itemIds[0]);
    }
    g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
  }

  /**
   * The image holds two frames side by side; even and odd frames show the left and right halves.
   */
  private static void drawStarPair(Graphics g, Image img, int x, int y)
  {
    if (ChatApp.frameCount % 2 == 0)
      g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, 20);
    else if (ChatApp.frameCount % 2 == 1)
      g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, 20);
  }

  private static void drawStarPairAlt(Graphics g, Image img, int x, int y)
  {
    if (ChatApp.frameCount % 2 == 0)
      g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, 20);
    else if (ChatApp.frameCount % 2 == 1)
      g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, 20);
  }

  /**
   * Two frames stacked vertically, alternating each frame.
   */
  private static void drawHalfStarVertical(Graphics g, Image img, int x, int y)
  {
    int i = ChatApp.frameCount % 2;
    if (i == 0)
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight() >> 1, 0, x, y, 20);
    else if (i == 1)
      g.drawRegion(img, 0, img.getHeight() >> 1, img.getWidth(), img.getHeight() >> 1, 0, x, y, 20);
  }

  /**
   * Four quadrant frames, each held for two ticks over an 8-tick cycle.
   */
  private void drawStarBlue(Graphics g, int x, int y)
  {
    int i = ChatApp.frameCount % 8;
    if ((i == 0) || (i == 1))
      g.drawRegion(this.starBlueImage, 0, 0, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, 20);
    else if ((i == 2) || (i == 3))
      g.drawRegion(this.starBlueImage, this.starBlueImage.getWidth() >> 1, 0, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, 20);
    else if ((i == 4) || (i == 5))
      g.drawRegion(this.starBlueImage, 0, this.starBlueImage.getHeight() >> 1, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, 20);
    else if ((i == 6) || (i == 7))
      g.drawRegion(this.starBlueImage, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, this.starBlueImage.getWidth() >> 1, this.starBlueImage.getHeight() >> 1, 0, x, y, 20);
  }

  /**
   * Returns keys in the first half and values in the second; an item without the separator leaves
   * its key null and keeps the whole item as value.
   */
  private static String[] splitPairs(String body, String delimiter, String keySeparator)
  {
    String[] arrayOfString1 = GraphicsUtil.split(body, delimiter);
    int i = arrayOfString1.length;
    int j = keySeparator.length();
    String[] arrayOfString2 = new String[i << 1];
    for (int k = 0; k < i; k++)
      switch (arrayOfString1[k].indexOf(keySeparator))
      {
      case -1:
        arrayOfString2[(i + k)] = arrayOfString1[k];
        break;
      default:
        arrayOfString2[k] = arrayOfString1[k].substring(0, arrayOfString1[k].indexOf(keySeparator));
        arrayOfString2[(i + k)] = arrayOfString1[k].substring(arrayOfString1[k].indexOf(keySeparator) + j);
      }
    return arrayOfString2;
  }

  public final int[] handlePointer(int[] selection) {
    if (selection == null)
      return null;
    if (ChatApp.isLeftSoftKeyHit(selection))
      handleAction(-6);
    else if (ChatApp.isRightSoftKeyHit(selection))
      handleAction(-7);

    return null;
  }

  private int drawTitle(Graphics g) {
    g.setColor(16777215);
    g.drawString(this.title, ChatApp.screenWidth / 2, ChatApp.screenHeight / 4 + 8, 17);

    return 31;
  }
}
