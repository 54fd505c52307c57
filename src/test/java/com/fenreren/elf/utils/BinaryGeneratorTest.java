/*
 * Runs BinaryGenerator end to end on a small ELF file and checks the exit status and the files it
 * writes. The run helper always passes the executable and the output directory, so each test adds
 * only its own flags. written and output then list the files produced and show their contents as
 * hex.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// firmware.elf, made with as and ld -n -z max-page-size=16 from a linker script with PHDRS:
// segment 1 at 0x1000: .text 01020304, a 4-byte gap, .rodata 05060708 at 0x1008;
// segment 2 at 0x1010: .data 090a0b0c, then a NOBITS .bss at the file offset of .far;
// segment 3 at 0x20000: .far 0d0e0f10.
public class BinaryGeneratorTest {
  private static final String FIRMWARE = "src/test/resources/firmware.elf";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File out;

  /**
   * Each call makes a fresh output folder, so files from earlier runs never show up in written().
   */
  private int run(String executable, String... options) throws IOException {
    out = folder.newFolder();
    return new BinaryGenerator().run(Stream.concat(Stream.of("-executableFile", executable,
        "-outputDirectory", out.getPath()), Stream.of(options)).toArray(String[]::new));
  }

  private String[] written() {
    String[] names = out.list();
    Arrays.sort(names);
    return names;
  }

  private String output(String name) throws IOException {
    return HexFormat.of().formatHex(Files.readAllBytes(new File(out, name).toPath()));
  }

  @Test
  public void writesOneImagePerGroupOfNearbySegments() throws IOException {
    // With maxGap 0x100, segments 1 and 2 merge into one 20-byte image: .text, four zero bytes,
    // .rodata, zero padding up to 0x1010, then .data. The segment at 0x20000 is too far away and
    // gets its own file.
    assertEquals(0, run(FIRMWARE, "-maxGap", "0x100"));
    assertArrayEquals(new String[]{"output_0x1000.bin", "output_0x20000.bin"}, written());
    assertEquals("01020304000000000506070800000000090a0b0c", output("output_0x1000.bin"));
    assertEquals("0d0e0f10", output("output_0x20000.bin"));
  }

  @Test
  public void writesNamedSection() throws IOException {
    assertEquals(0, run(FIRMWARE, "-sectionName", ".data", "-outputName", "data"));
    assertArrayEquals(new String[]{"data.bin"}, written());
    assertEquals("090a0b0c", output("data.bin"));
  }

  @Test
  public void endsWithStatusOneOnErrors() throws IOException {
    out = folder.newFolder();
    // Without -executableFile the run fails and writes nothing.
    assertEquals(1, new BinaryGenerator().run(new String[]{"-outputDirectory", out.getPath()}));
    assertEquals(0, written().length);
    byte[] elf = Files.readAllBytes(new File(FIRMWARE).toPath());
    // Class byte 1 is not 64-bit, so the run fails without any output.
    elf[4] = 1;
    assertEquals(1, run(copy(elf)));
    assertEquals(0, written().length);
    elf[4] = 2;
    elf[0x128 + 0x40 + 4] = 7; // .text, section header 1, becomes NOTE
    assertEquals(1, run(copy(elf)));
    // The error is reported, yet the image is still written, with the former .text bytes left as
    // zeros.
    assertEquals("00000000000000000506070800000000090a0b0c", output("output_0x1000.bin"));
    // Passing a regular file as the output directory makes the write fail.
    assertEquals(1, run(FIRMWARE, "-outputDirectory", folder.newFile().getPath()));
  }

  private String copy(byte[] elf) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), elf);
    return file.getPath();
  }
}
