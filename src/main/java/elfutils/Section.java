/*
 * Raw name bytes, type and base-relative offset of one section header.
 */
package elfutils;

public class Section {
  byte[] name;
  int type;
  int offset;

  public byte[] getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public int getOffset() {
    return offset;
  }
}
