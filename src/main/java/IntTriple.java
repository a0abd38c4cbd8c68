/**
 * Mutable holder for three public ints, zero unless the constructor sets them.
 */
public final class IntTriple
{
  public int first;
  public int second;
  public int third;

  public IntTriple()
  {
    
  }

  public IntTriple(int a, int b, int c) {
    this.first = a;
    this.second = b;
    this.third = c;
  }
}
