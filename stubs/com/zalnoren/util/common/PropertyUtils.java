/*
 * Replacement of the maker's utility class: reads the framework's properties, with the default
 * when a property is absent.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {
  private PropertyUtils() {
  }

  public static String getProperty(BundleContext context, String key, String def) {
    String value = context.getProperty(key);
    return value == null ? def : value;
  }

  public static long getLong(BundleContext context, String key, long def) {
    String value = context.getProperty(key);
    return value == null ? def : Long.parseLong(value.trim());
  }

  public static int getInteger(BundleContext context, String key, int def) {
    String value = context.getProperty(key);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  /** False when the property is absent. */
  public static boolean getBoolean(BundleContext context, String key) {
    return Boolean.parseBoolean(context.getProperty(key));
  }
}
