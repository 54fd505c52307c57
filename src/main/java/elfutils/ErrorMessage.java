/*
 * Pairs an error code with its arguments, which toString turns into text. The fluent setters fill
 * codes 1 to 3 with one argument and return the same object. Code 7 reads three arguments that are
 * set directly, and any other code, including the default 0, prints the first argument unchanged.
 */
package elfutils;

public class ErrorMessage {
  public int code;
  public String[] arguments;

  public ErrorMessage missingOption(String name) {
    return set(1, name);
  }

  public ErrorMessage unsupportedFile(String path) {
    return set(2, path);
  }

  public ErrorMessage cannotWrite(String path) {
    return set(3, path);
  }

  private ErrorMessage set(int code, String argument) {
    this.code = code;
    arguments = new String[]{argument};
    return this;
  }

  @Override
  public String toString() {
    switch (code) {
      case 1:
        return "missing option -" + arguments[0];
      case 2:
        return arguments[0] + " is not a 64-bit ELF file";
      case 3:
        return "cannot write " + arguments[0];
      case 7:
        return "section " + arguments[0] + " in a loadable segment has type " + arguments[2]
            + ", not " + arguments[1];
      default:
        return arguments[0];
    }
  }
}
