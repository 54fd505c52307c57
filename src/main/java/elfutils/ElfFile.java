/*
 * Result of a parse; sections and programHeaders stay null unless elfClass is 2.
 */
package elfutils;

public class ElfFile {
  public int elfClass;
  public Segment[] programHeaders;
  public Section[] sections;
}
