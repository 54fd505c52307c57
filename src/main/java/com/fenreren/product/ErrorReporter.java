/*
 * Prints each reported message to standard error and counts it, so hasErrors turns true after the
 * first report.
 */
package com.fenreren.product;

import elfutils.ErrorMessage;

public class ErrorReporter {
  private int count;

  public void report(Object source, Object position, ErrorMessage message) {
    System.err.println("error: " + message);
    count++;
  }

  public boolean hasErrors() {
    return count > 0;
  }
}
