/*
 * Section that also carries content bytes, which the parser copies out for type 1 sections.
 */
package elfutils;

public class DataSection extends Section {
  private final byte[] data;

  DataSection(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
