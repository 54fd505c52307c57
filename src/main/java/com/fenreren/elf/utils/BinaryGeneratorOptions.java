/*
 * Holds the settings that the inherited parse fills from flags of the same name; maxGap, the only
 * long, accepts text such as 0x100.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.ToolOptions;

public class BinaryGeneratorOptions extends ToolOptions {
  public String executableFile;
  public String sectionName;
  public String outputDirectory = ".";
  public String outputName = "output";
  public String outputExtension = ".bin";
  public long maxGap = 0x10000;
}
