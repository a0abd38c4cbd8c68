/*
 * Reads and writes a small score list stored as zero-terminated UTF-8 strings: a header of name,
 * version, score and note, then triples of strings whose first item is a numeric score. load fills
 * the header fields and entries and tracks the highest and lowest entry score. toBytes writes the
 * same layout back, so its output can be given to load.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreTable
{
  public String  name;
  public int     maxEntries = 22;
  public String  version;
  public int     score;
  public String  note = "";
  public boolean loaded;
  public int     dataLength;
  public long    maxScore;
  public long    minScore;
  public Vector  entries;

  public final boolean load(byte[] data, int n) throws Exception
  {
    this.dataLength = n;
    this.entries = new Vector();
    String field = null;
    int i = 0;
    // index of the zero-terminated field being read
    int k = 0;
    String[] entry = null;
    // Only the first n bytes are read, and bytes after the last zero are ignored, so a record must
    // end with a terminator.
    for (int j = 0; j < n; j++) {
      if (data[j] == 0) {
        byte[] bytes = new byte[j - i];
        System.arraycopy(data, i, bytes, 0, bytes.length);
        field = new String(bytes, "UTF-8");
        if (k >= 4) {
          if (k % 3 == 0)
          {
            if (entry != null) {
              this.entries.addElement(entry);
            }
            entry = new String[3];
          }
          entry[k % 3] = field;
          if (k % 3 == 0) {
            // Only the first item of a triple is numeric. maxScore and minScore start at 0 and are
            // not reset by load, so a second load keeps the first load's extremes.
            long l = Long.parseLong(entry[0]);
            if (l > this.maxScore)
              this.maxScore = l;
            if (l < this.minScore) {
              this.minScore = l;
            }
          }
        }
        else if (k == 0)
          this.name = field;
        else if (k == 1) {
          this.version = field;
        }
        else if (k == 2) {
          this.score = Integer.parseInt(field);
        }
        else if (k == 3) {
          this.note = field;
          // Jumping to 5 makes the next field index 6, so triples align on multiples of 3: fields
          // 6, 7 and 8 form the first entry.
          k = 5;
        }
        i = j + 1;
        k++;
      }
    }
    // A trailing triple is kept even if incomplete, with null in its missing slots.
    if (entry != null) {
      this.entries.addElement(entry);
    }
    // At most one oldest entry is dropped: 22 loaded entries leave 21, and 30 leave 29.
    if (this.entries.size() >= this.maxEntries) {
      this.entries.removeElementAt(0);
    }
    return this.loaded = true;
  }

  public final byte[] toBytes()
  {
    ByteArrayOutputStream out = null;
    try
    {
      out = new ByteArrayOutputStream();
      out.write(this.name.getBytes("UTF-8"));
      out.write(0);
      out.write(this.version.getBytes("UTF-8"));
      out.write(0);
      out.write(String.valueOf(this.score).getBytes("UTF-8"));
      out.write(0);
      out.write(this.note.getBytes("UTF-8"));
      out.write(0);
      for (int i = 0; i < this.entries.size(); i++) {
          for (int j = 0; j < ((String[])this.entries.elementAt(i)).length; j++) {
           out.write(((String[])this.entries.elementAt(i))[j].getBytes("UTF-8"));
          out.write(0);
        }
      }
      return out.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (out != null)
        try {
          out.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return null;
  }
}
