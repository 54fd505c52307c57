package com.fenreren.product;

import java.lang.reflect.Field;

public class ToolOptions {

  // Reads "-name value" pairs into the public field of that name.
  public void parse(String[] args) throws ReflectiveOperationException {
    for (int i = 0; i < args.length; i += 2) {
      Field field = getClass().getField(args[i].substring(1));
      field.set(this, field.getType() == long.class ? Long.decode(args[i + 1]) : args[i + 1]);
    }
  }
}
