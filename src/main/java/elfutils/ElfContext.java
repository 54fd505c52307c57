/*
 * Parse state: the file buffer, the section-header table offset and entry size, and the name-table
 * offset.
 */
package elfutils;

import java.nio.ByteBuffer;

public class ElfContext {
  ByteBuffer buffer;
  int sectionHeaders;
  int sectionHeaderSize;
  int names;
}
