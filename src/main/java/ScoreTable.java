import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A capped list of score entries plus a header, stored as zero-terminated UTF-8 fields.
 */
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

  /**
   * Fields 0 to 3 form the header; after the note, k jumps to 6 so entries start on a multiple of
   * 3 and fill slots 0, 1, 2 of each triple.
   */
  public final boolean load(byte[] data, int n) throws Exception
  {
    this.dataLength = n;
    this.entries = new Vector();
    String str = null;
    int i = 0;
    // index of the zero-terminated field being read
    int k = 0;
    String[] arrayOfString = null;
    // Only the first n bytes are read, and bytes after the last zero are ignored, so a record must
    // end with a terminator.
    for (int j = 0; j < n; j++) {
      if (data[j] == 0) {
        byte[] arrayOfByte = new byte[j - i];
        System.arraycopy(data, i, arrayOfByte, 0, arrayOfByte.length);
        str = new String(arrayOfByte, "UTF-8");
        if (k >= 4) {
          if (k % 3 == 0)
          {
            if (arrayOfString != null) {
              this.entries.addElement(arrayOfString);
            }
            arrayOfString = new String[3];
          }
          arrayOfString[(k % 3)] = str;
          // Slot 0 of each triple is the score; it must parse as a long, and max and min start at
          // 0, so they only widen past zero.
          if (k % 3 == 0) {
            long l = Long.parseLong(arrayOfString[0]);
            if (l > this.maxScore)
              this.maxScore = l;
            if (l < this.minScore) {
              this.minScore = l;
            }
          }
        }
        else if (k == 0)
          this.name = str;
        else if (k == 1) {
          this.version = str;
        }
        else if (k == 2) {
          this.score = Integer.parseInt(str);
        }
        else if (k == 3) {
          this.note = str;
          k = 5;
        }
        i = j + 1;
        k++;
      }
    }
    if (arrayOfString != null) {
      this.entries.addElement(arrayOfString);
    }
    // At most one oldest entry is dropped, keeping room for one new entry when the table reached
    // maxEntries.
    if (this.entries.size() >= this.maxEntries) {
      this.entries.removeElementAt(0);
    }
    return this.loaded = true;
  }

  /**
   * Writes the same layout load reads; returns null if any field is null or encoding fails.
   */
  public final byte[] toBytes()
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    try
    {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localByteArrayOutputStream.write(this.name.getBytes("UTF-8"));
      localByteArrayOutputStream.write(0);
      localByteArrayOutputStream.write(this.version.getBytes("UTF-8"));
      localByteArrayOutputStream.write(0);
      localByteArrayOutputStream.write(String.valueOf(this.score).getBytes("UTF-8"));
      localByteArrayOutputStream.write(0);
      localByteArrayOutputStream.write(this.note.getBytes("UTF-8"));
      localByteArrayOutputStream.write(0);
      for (int i = 0; i < this.entries.size(); i++) {
          for (int j = 0; j < ((String[])this.entries.elementAt(i)).length; j++) {
           localByteArrayOutputStream.write(((String[])this.entries.elementAt(i))[j].getBytes("UTF-8"));
          localByteArrayOutputStream.write(0);
        }
      }
      return localByteArrayOutputStream.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (localByteArrayOutputStream != null)
        try {
          localByteArrayOutputStream.close();
        }
        catch (IOException localIOException4)
        {
        }
    }
    return null;
  }
}
