/*
 * Replacement of the maker's message class: fills a message's {0}, {1} ... with its arguments.
 */
package com.zalnoren.util.propertiesfile;

public final class NLS {
  private NLS() {
  }

  public static String fmt(String message, Object... args) {
    for (int i = 0; i < args.length; i++) {
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return message;
  }
}
