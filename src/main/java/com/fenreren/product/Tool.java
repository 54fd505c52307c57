/*
 * Base for command-line tools: run parses the arguments into the subclass's options, then calls
 * execute, and reports any thrown exception as an error.
 */
package com.fenreren.product;

import elfutils.ErrorMessage;

public abstract class Tool {
  /**
   * createOptions runs while this field initializes, before the subclass's own fields are set, so
   * an override must not depend on them.
   */
  protected final ToolOptions options = createOptions();
  protected final ErrorReporter errors = new ErrorReporter();

  protected abstract ToolOptions createOptions();

  public abstract void execute();

  protected void log(int level, String message) {
    System.out.println(message);
  }

  // Returns the exit status: 0, or 1 once an error was reported.
  public int run(String[] args) {
    try {
      options.parse(args);
      execute();
    } catch (Exception e) {
      ErrorMessage message = new ErrorMessage();
      message.arguments = new String[]{e.toString()};
      errors.report(null, null, message);
    }
    return errors.hasErrors() ? 1 : 0;
  }
}
