/**
 * One parsed line of a level script; recordType picks which fields are filled, the rest keep their
 * defaults.
 */
public final class LevelEntry
{
  public char    recordType;
  public int     tick;
  public int     primaryValue;
  public int     secondaryValue;
  /**
   * -1 marks an option absent from the line; optionC has no such marker and stays 0.
   */
  public int     optionA  = -1;
  public int     optionB  = -1;
  public int     optionC;
  public String  name;
  public String  text;
  public String  altText;
  public int     cropX;
  public int     cropY;
  public int     tileSize;
  public int     rank;
  public String  label;

  /**
   * Reads the record type from character 6 and the comma-separated fields from character 8 on, so
   * both offsets are fixed by the line format.
   */
  public final void parse(String line, int tickBase)
  {
    this.recordType = line.charAt(6);
    GraphicsUtil.setSource(line, 8, ",");
    // The first field is relative; the stored tick adds tickBase and a fixed lead of 10, so field
    // 5 with base 100 gives 115.
    this.tick = tickBase + Integer.parseInt(GraphicsUtil.nextToken()) + 10;
    String str1;
    String str2;
    String opt1;
    String opt2;
    String opt3;
    // Field order differs by type: '0' puts the options after the strings, '2' before them, so the
    // branches cannot be merged.
    if (this.recordType == '0')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      this.text = GraphicsUtil.nextToken();
      this.altText = GraphicsUtil.nextToken();
      this.name = GraphicsUtil.nextToken();
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      // Empty or missing option fields keep the preset value instead of throwing from parseInt.
      if ((opt1 != null) && (opt1.length() > 0))
        this.optionA = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.optionB = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.optionC = Integer.parseInt(opt3);
    }
    else if (this.recordType == '1')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      this.secondaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '2')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.optionA = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.optionB = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.optionC = Integer.parseInt(opt3);
      this.text = GraphicsUtil.nextToken();
      this.altText = GraphicsUtil.nextToken();
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '3')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      this.secondaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.optionA = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.optionB = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.optionC = Integer.parseInt(opt3);
      this.name = GraphicsUtil.nextToken();
    }
    else if (this.recordType == '4')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '5')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '6')
    {
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == '7')
    {
      this.name = GraphicsUtil.nextToken();
      this.rank = Integer.parseInt(GraphicsUtil.nextToken());
    } else if ((this.recordType == '8') || (this.recordType == 'e') || (this.recordType == 'h')) {
      this.name = line.substring(line.indexOf(",") + 1);
    } else if (this.recordType == 'a')
    {
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.optionA = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.optionB = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.optionC = Integer.parseInt(opt3);
      this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
      this.tileSize = Integer.parseInt(GraphicsUtil.nextToken());
    }
    else if (this.recordType == 'b') {
      opt1 = GraphicsUtil.nextToken();
      opt2 = GraphicsUtil.nextToken();
      opt3 = GraphicsUtil.nextToken();
      if ((opt1 != null) && (opt1.length() > 0))
        this.optionA = Integer.parseInt(opt1);
      if ((opt2 != null) && (opt2.length() > 0))
        this.optionB = Integer.parseInt(opt2);
      if ((opt3 != null) && (opt3.length() > 0))
        this.optionC = Integer.parseInt(opt3);
      this.cropX = parseIntOr33(GraphicsUtil.nextToken());
      this.cropY = parseIntOr39(GraphicsUtil.nextToken());
    }
    else if (this.recordType != 'c') {
      if (this.recordType == 's')
      {
        this.name = GraphicsUtil.nextToken();
        this.cropX = parseIntOr33(GraphicsUtil.nextToken());
        this.cropY = parseIntOr39(GraphicsUtil.nextToken());
      }
      else if (this.recordType == 'z') {
        this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
        this.name = GraphicsUtil.nextToken();
        if ((this.name != null) && ("".equals(this.name)));
      }
      else if (this.recordType == 'x')
      {
        this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
        this.cropX = parseIntOr33(GraphicsUtil.nextToken());
        this.cropY = parseIntOr39(GraphicsUtil.nextToken());
        this.rank = Integer.parseInt(GraphicsUtil.nextToken());
        this.label = GraphicsUtil.nextToken();
      } else if (this.recordType == 'r')
      {
        // An empty first field for 'r' is stored as -1 so it cannot be told apart from an explicit
        // -1.
        String str3 = GraphicsUtil.nextToken();
        if ((str3 != null) && (!"".equals(str3)))
          this.primaryValue = Integer.parseInt(str3);
        else {
          this.primaryValue = -1;
        }
        this.rank = Integer.parseInt(GraphicsUtil.nextToken());
      }
      else if (this.recordType == 'y')
      {
        this.primaryValue = Integer.parseInt(GraphicsUtil.nextToken());
        str2 = GraphicsUtil.nextToken();
        str1 = GraphicsUtil.nextToken();
        // The third field routes the second: "m" fills altText, anything else fills text; a
        // missing third field throws.
        if (str1.equals("m"))
          this.altText = str2;
        else
          this.text = str2;
      }
      else if (this.recordType == 'q') {
        this.cropX = Integer.parseInt(GraphicsUtil.nextToken());
      }
    }if ("".equals(this.text))
      this.text = null;
    if ("".equals(this.altText))
      this.altText = null;
  }

  /**
   * Blank crop values fall back to 33 for X and 39 for Y.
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
