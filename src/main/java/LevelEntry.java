/**
 * Decodes one comma-separated text line into a flat record whose filled fields depend on the type
 * character at offset 6. parse gives the line from offset 8 to GraphicsUtil.setSource and then
 * reads fields with nextToken in a fixed order for each type, so the order of reads in each branch
 * is the line format. Required numeric fields go through Integer.parseInt, so a non-numeric or
 * missing one throws. Only the optional sequence fields and the blank-tolerant position and id
 * fields take defaults.
 */
public final class LevelEntry
{
  public char    recordType;
  public int     tick;
  public int     actorId;
  public int     targetId;
  /**
   * -1 marks an option absent from the line; effectSequence has no such marker and stays 0.
   */
  public int     actorSequence = -1;
  public int     effectId = -1;
  public int     effectSequence;
  public String  name;
  public String  damageText;
  public String  statusText;
  public int     posX;
  public int     posY;
  public int     tileSize;
  public int     duration;
  public String  pose;

  /**
   * Fields are assigned only for the record type being read. On a reused instance every other
   * field keeps the previous line's value, and actorSequence and effectId read -1 only on a fresh
   * instance.
   */
  public final void parse(String line, int tickBase)
  {
    // The type character sits at offset 6, so a line shorter than 7 characters throws
    // StringIndexOutOfBoundsException.
    this.recordType = line.charAt(6);
    GraphicsUtil.setSource(line, 8, ",");
    // The first field is an offset from tickBase, shifted by a fixed 10; for example, tickBase 200
    // and field "15" give tick 225.
    this.tick = tickBase + Integer.parseInt(GraphicsUtil.nextToken()) + 10;
    String route;
    String text;
    String opt1;
    String opt2;
    String opt3;
    if (this.recordType == '0')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
      this.damageText = GraphicsUtil.nextToken();
      this.statusText = GraphicsUtil.nextToken();
      this.name = GraphicsUtil.nextToken();
      // Type 0 reads actor, the two texts and the name before the three optional sequence fields;
      // a null or empty option leaves its field as it was.
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.actorSequence = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.effectId = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.effectSequence = Integer.parseInt(opt3);
    }
    else if (this.recordType == '1')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
      this.targetId = Integer.parseInt(GraphicsUtil.nextToken());
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '2')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
      // Type 2 reads the options first and then the two texts and the name, the reverse of type 0.
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.actorSequence = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.effectId = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.effectSequence = Integer.parseInt(opt3);
      this.damageText = GraphicsUtil.nextToken();
      this.statusText = GraphicsUtil.nextToken();
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '3')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
      this.targetId = Integer.parseInt(GraphicsUtil.nextToken());
      // Type 3 reads actor and target, then the options, then the name.
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.actorSequence = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.effectId = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.effectSequence = Integer.parseInt(opt3);
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '4')
    {
      // Types 4, 5 and 6 each carry only an actor id.
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '5')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '6')
    {
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '7')
    {
      this.name = GraphicsUtil.nextToken();
      this.duration = Integer.parseInt(GraphicsUtil.nextToken());
    } else if ((this.recordType == '8') || (this.recordType == 'e') || (this.recordType == 'h')) {
      // Types 8, e and h take everything after the raw line's first comma as the name, commas
      // included, without using the tokenizer.
      this.name = line.substring(line.indexOf(",") + 1);
    } else if (this.recordType == 'a')
    {
      // Type a reads options first, then actor id and tileSize, which are both required.
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.actorSequence = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.effectId = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.effectSequence = Integer.parseInt(opt3);
      this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
      this.tileSize = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == 'b') {
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.actorSequence = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.effectId = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.effectSequence = Integer.parseInt(opt3);
      // Blank coordinates fall back to 33 and 39 instead of throwing.
      this.posX = parseIntOr33(GraphicsUtil.nextToken());
      this.posY = parseIntOr39(GraphicsUtil.nextToken());
    }
    else if (this.recordType != 'c') {
      if (this.recordType == 's')
      {
        this.name = GraphicsUtil.nextToken();
        this.posX = parseIntOr33(GraphicsUtil.nextToken());
        this.posY = parseIntOr39(GraphicsUtil.nextToken());
      }
      else if (this.recordType == 'z') {
        this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
        this.name = GraphicsUtil.nextToken();
      }
      else if (this.recordType == 'x')
      {
        this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
        this.posX = parseIntOr33(GraphicsUtil.nextToken());
        this.posY = parseIntOr39(GraphicsUtil.nextToken());
        this.duration = Integer.parseInt(GraphicsUtil.nextToken());
        this.pose = GraphicsUtil.nextToken();
      } else if (this.recordType == 'r')
      {
        // A blank id is stored as -1 rather than throwing, while duration stays required.
        String idField = GraphicsUtil.nextToken();
        if ((idField != null) && (!"".equals(idField)))
          this.actorId = Integer.parseInt(idField);
        else {
          this.actorId = -1;
        }
        this.duration = Integer.parseInt(GraphicsUtil.nextToken());
      }
      else if (this.recordType == 'y')
      {
        this.actorId = Integer.parseInt(GraphicsUtil.nextToken());
        text = GraphicsUtil.nextToken();
        route = GraphicsUtil.nextToken();
        // The third field routes the second: "m" fills statusText, anything else fills
        // damageText; a missing third field throws.
        if (route.equals("m"))
          this.statusText = text;
        else
          this.damageText = text;
      }
      else if (this.recordType == 'q') {
        // Unlike the other position fields, this one has no blank fallback, so an empty field
        // throws.
        this.posX = Integer.parseInt(GraphicsUtil.nextToken());
      }
    }
    // Empty texts become null, so blank and absent text look the same. This runs for every type,
    // including types that never set the texts.
    if ("".equals(this.damageText))
      this.damageText = null;
    if ("".equals(this.statusText))
      this.statusText = null;
  }

  /**
   * Blank position values fall back to 33 for X and 39 for Y.
   */
  private static int parseIntOr33(String value) {
    if ((value != null) && (!"".equals(value))) return Integer.parseInt(value);
    return 33;
  }

  private static int parseIntOr39(String value) {
    if ((value != null) && (!"".equals(value))) return Integer.parseInt(value);
    return 39;
  }
}
