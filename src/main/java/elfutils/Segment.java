/*
 * One program header: its type, its address from 0x10, its byte count from 0x20, and the sections
 * that fall inside it.
 */
package elfutils;

public class Segment {
  int type;
  Address address;
  long size;
  Section[] sections;

  public int getType() {
    return type;
  }

  public Address getAddress() {
    return address;
  }

  public long getSize() {
    return size;
  }

  public Section[] getSections() {
    return sections;
  }
}
