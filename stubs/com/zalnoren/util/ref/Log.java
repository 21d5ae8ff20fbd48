/*
 * Replacement of the maker's logging class: writes each line it is given to standard output with
 * its level and the bundle's symbolic name, and a throwable's stack trace after it. Debug output is
 * on when the framework property mbs.debug is true.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {
  private final String name;
  private final boolean debug;

  public Log(BundleContext context) {
    name = context.getBundle().getSymbolicName();
    debug = Boolean.parseBoolean(context.getProperty("mbs.debug"));
  }

  public boolean getDebug() {
    return debug;
  }

  public void debug(String message, Throwable t) {
    write("DEBUG", message, t);
  }

  public void info(String message) {
    write("INFO", message, null);
  }

  public void warning(String message, Throwable t) {
    write("WARNING", message, t);
  }

  public void error(String message, Throwable t) {
    write("ERROR", message, t);
  }

  /** Standard output is not this log's to close. */
  public void close() {
  }

  private void write(String level, String message, Throwable t) {
    synchronized (System.out) {
      System.out.println("[" + level + "] " + name + ": " + message);
      if (t != null) {
        t.printStackTrace(System.out);
      }
    }
  }
}
