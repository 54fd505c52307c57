/*
 * Reads a whole ELF file into memory and builds an ElfFile from its 64-bit headers, using the
 * fixed ELF header field positions. Section headers are read first. Then each program header is
 * paired with the sections whose file offsets lie inside it, and those sections are read again
 * with offsets relative to the segment's start. The ElfContext carries the buffer and table
 * offsets that section() relies on, so parse must run before it. A file of any other class comes
 * back with only elfClass set.
 */
package elfutils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElfParser {
  private final ElfContext context;

  public ElfParser(ElfContext context) {
    this.context = context;
  }

  public ElfFile parse(File file) {
    ByteBuffer b;
    try {
      b = context.buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // The first four bytes must be 0x7f followed by "ELF"; this read is big-endian because the
    // byte order has not been set yet.
    check(b.getInt(0) == 0x7f454c46);
    ElfFile elf = new ElfFile();
    elf.elfClass = b.get(4);
    if (elf.elfClass != 2)
      return elf;
    // Byte 5 sets the byte order: 2 means big-endian, and any other value is treated as
    // little-endian.
    b.order(b.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    int programHeaders = (int) b.getLong(0x20);
    context.sectionHeaders = (int) b.getLong(0x28);
    context.sectionHeaderSize = b.getShort(0x3a);
    // The name table's file offset is the 0x18 field of the section header whose index is stored
    // at 0x3e.
    context.names = (int) b.getLong(context.sectionHeaders + b.getShort(0x3e) * context.sectionHeaderSize + 0x18);
    elf.sections = new Section[b.getShort(0x3c)];
    for (int i = 0; i < elf.sections.length; i++)
      elf.sections[i] = section(i, 0);

    elf.programHeaders = new Segment[b.getShort(0x38)];
    for (int i = 0; i < elf.programHeaders.length; i++) {
      int header = programHeaders + i * b.getShort(0x36);
      Segment segment = elf.programHeaders[i] = new Segment();
      segment.type = b.getInt(header);
      segment.address = new Address(b.getLong(header + 0x10));
      segment.size = b.getLong(header + 0x20);
      long offset = b.getLong(header + 8);
      List<Section> parts = new ArrayList<>();
      for (int j = 0; j < elf.sections.length; j++) {
        Section part = elf.sections[j];
        // Type 8 sections take no file bytes, so their offset could fall inside an unrelated
        // segment, as .bss does in the test file; they are left out.
        if (part.type != 8 && part.offset >= offset && part.offset < offset + segment.size)
          parts.add(section(j, offset));
      }
      segment.sections = parts.toArray(new Section[0]);
    }
    return elf;
  }

  // Reads section header i, its offset taken relative to the file offset base.
  private Section section(int i, long base) {
    ByteBuffer b = context.buffer;
    int header = context.sectionHeaders + i * context.sectionHeaderSize;
    int type = b.getInt(header + 4);
    int offset = (int) b.getLong(header + 0x18);
    Section section = type != 1 ? new Section()
        : new DataSection(Arrays.copyOfRange(b.array(), offset, offset + (int) b.getLong(header + 0x20)));
    int name = context.names + b.getInt(header);
    int end = name;
    // Names end with a zero byte in the name table; the copied name leaves that byte out.
    while (b.get(end) != 0)
      end++;
    section.name = Arrays.copyOfRange(b.array(), name, end);
    section.type = type;
    // With base as the segment's file offset, a section 8 bytes into the segment gets offset 8;
    // base 0 keeps the file offset.
    section.offset = (int) (offset - base);
    return section;
  }

  /**
   * The array is created with the requested subclass as its element type, so sectionsOf(file,
   * DataSection.class) can be cast to DataSection[].
   */
  public static Section[] sectionsOf(ElfFile file, Class<? extends Section> type) {
    return Arrays.stream(file.sections).filter(type::isInstance)
        .toArray(n -> (Section[]) Array.newInstance(type, n));
  }

  public static void check(boolean condition) {
    if (!condition)
      throw new IllegalStateException("unexpected ELF layout");
  }

  /**
   * Failure is reported by returning false rather than by throwing.
   */
  public static boolean writeFile(byte[] data, String path) {
    try {
      Files.write(Paths.get(path), data);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
