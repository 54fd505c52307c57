/*
 * Extracts raw byte images from an ELF class 2 (64-bit) executable. execute checks options and the
 * parsed file, then either dumps a named data section or walks the loadable segments. Loadable
 * segments whose address gap is below the configured maximum are joined into one zero-padded
 * image, and one file is written per group. readSegmentBytes rebuilds each segment from its data
 * sections at their offsets. writeOutputFile names each image from the output name, plus the start
 * address for segment groups.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Tool;
import com.fenreren.product.ToolOptions;

import elfutils.Address;
import elfutils.DataSection;
import elfutils.ElfContext;
import elfutils.ElfFile;
import elfutils.ElfParser;
import elfutils.ErrorMessage;
import elfutils.Section;
import elfutils.Segment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class BinaryGenerator extends Tool {

  public static void main(String[] args) {
    System.exit(new BinaryGenerator().run(args));
  }

  @Override
  protected final ToolOptions createOptions() {
    return new BinaryGeneratorOptions();
  }

  @Override
  public final void execute() {
    final BinaryGeneratorOptions options = (BinaryGeneratorOptions) this.options;
    ElfContext context = new ElfContext();
    ElfParser parser = new ElfParser(context);

    String executablePath = options.executableFile;
    if (executablePath == null) {
      errors.report(null, null, new ErrorMessage().missingOption("executableFile"));
    }
    // This also stops on any error reported earlier through the shared error collector, not only
    // the missing option.
    if (errors.hasErrors())
      return;
    File elfFile = new File(executablePath);

    ElfFile elfBinary = parser.parse(elfFile);
    if (errors.hasErrors())
      return;

    // The ELF standard uses class 2 for 64-bit objects, so any other class is rejected.
    if (elfBinary.elfClass != 2) {
      errors.report(null, null, new ErrorMessage().unsupportedFile(executablePath));
      return;
    }

    String sectionName = options.sectionName;
    if (sectionName == null) {
      writeMergedSegments(options, elfBinary);
    } else {
      writeSectionNamed(sectionName, elfBinary);
    }
  }

  private void writeSectionNamed(String sectionName, ElfFile elfBinary) {
    // Every data section whose name matches is written, and each match targets the same file path
    // because no address suffix is used.
    DataSection[] sections = (DataSection[]) ElfParser.sectionsOf(elfBinary, DataSection.class);
    for (DataSection section : sections) {
      if (new String(section.getName()).equals(sectionName)) {
        byte[] bytes = section.getData();
        writeOutputFile(null, bytes);
      }
    }
  }

  private void writeMergedSegments(final BinaryGeneratorOptions options, ElfFile elfBinary) {
    Segment[] loadableSegments = elfBinary.programHeaders;
    byte[] mergedBytes = null;
    Segment lastMergedSegment = null;
    Segment firstMergedSegment = null;

    for (Segment segment : loadableSegments) {
      // Type 1 is the ELF loadable-segment type, so other program headers are ignored.
      if (segment.getType() != 1) {
        continue;
      }
      byte[] segmentBytes = readSegmentBytes(segment);
      ElfParser.check(segment.getSize() == segmentBytes.length);

      if (firstMergedSegment == null) {
        firstMergedSegment = segment;
        lastMergedSegment = segment;
        mergedBytes = segmentBytes;
        continue;
      }

      // The gap is measured from the end of the previous merged segment. For example, a segment at
      // 0x1000 of size 0x200 ends at 0x1200, so a next segment at 0x1300 gives a gap of 0x100. The
      // check requires segments to be in ascending address order without overlap.
      long ramGap = segment.getAddress().subtract(lastMergedSegment.getAddress().add(lastMergedSegment.getSize()))
          .toLong();

      ElfParser.check(ramGap >= 0);

      // Segments closer than the maximum gap are joined into one output, the gap filled with zeros
      if (ramGap < options.maxGap) {
        int gapSize = (int) ramGap;
        // New Java arrays are zero-filled, so the gap bytes are zeros. For example, 0x200 merged
        // bytes, a 0x100 gap and a 0x80 segment give 0x380 bytes.
        byte[] newBytes = new byte[mergedBytes.length + gapSize + segmentBytes.length];
        System.arraycopy(mergedBytes, 0, newBytes, 0, mergedBytes.length);
        System.arraycopy(segmentBytes, 0, newBytes, mergedBytes.length + gapSize,
            segmentBytes.length);
        mergedBytes = newBytes;
        lastMergedSegment = segment;
        continue;
      } else {
        // The gap is too wide, so the current group is flushed and this segment starts a new
        // group.
        writeOutputFile(firstMergedSegment.getAddress(), mergedBytes);
        firstMergedSegment = segment;
        lastMergedSegment = segment;
        mergedBytes = segmentBytes;
      }
    }

    // Writes the final group. If there are no loadable segments, nothing is written.
    if (firstMergedSegment != null) {
      writeOutputFile(firstMergedSegment.getAddress(), mergedBytes);
    }
  }

  private byte[] readSegmentBytes(Segment segment) {
    ByteArrayOutputStream segmentBytes = new ByteArrayOutputStream();
    for (Section part : segment.getSections()) {
      // Non-data sections are reported with code 7 and skipped, so the segment length check may
      // fail afterwards.
      if (!(part instanceof DataSection)) {
        ErrorMessage message = new ErrorMessage();
        message.code = 7;
        message.arguments = new String[]{new String(part.getName()), "1", String.valueOf(part.getType())};
        errors.report(null, null, message);
        continue;
      }
      DataSection content = (DataSection) part;
      int fillEmptyCount;
      // Zero padding brings the stream up to the section offset. For example, offset 0x40 with
      // 0x30 bytes written adds 0x10 zeros. Sections must arrive in increasing offset order.
      ElfParser.check((fillEmptyCount = part.getOffset() - segmentBytes.size()) >= 0);
      try {
        segmentBytes.write(new byte[fillEmptyCount]);
        segmentBytes.write(content.getData());
      } catch (IOException e) {
      }
    }
    return segmentBytes.toByteArray();
  }

  private void writeOutputFile(Address address, byte[] data) {
    File outputFolder = new File(((BinaryGeneratorOptions) options).outputDirectory);
    outputFolder.mkdirs();
    String outputExtension = ((BinaryGeneratorOptions) options).outputExtension;
    // The file name is the output name, then "_" and the address when one is given, then the
    // extension.
    File outputFile = new File(outputFolder, ((BinaryGeneratorOptions) options).outputName
        + (address == null ? "" : "_" + address.toString()) + outputExtension);
    boolean success = ElfParser.writeFile(data, outputFile.getAbsolutePath());
    if (success) {
      log(1, "Successfully generated " + outputFile);
    } else {
      errors.report(null, null, new ErrorMessage().cannotWrite(outputFile.getAbsolutePath()));
    }
  }
}
