/*
 * Replacement of the maker's utility class: puts the properties of a bundle that the OSGi Event
 * Admin specification names for framework and bundle events.
 */
package com.zalnoren.util.osgievents;

import java.util.Map;

import org.osgi.framework.Bundle;

public final class OSGiBundlePropertiesHelper {
  private OSGiBundlePropertiesHelper() {
  }

  public static void fillBundleProperties(Map<String, Object> props, Bundle bundle) {
    props.put("bundle.id", Long.valueOf(bundle.getBundleId()));
    props.put("bundle.symbolicName", bundle.getSymbolicName());
    props.put("bundle.version", bundle.getVersion());
    props.put("bundle", bundle);
  }
}
