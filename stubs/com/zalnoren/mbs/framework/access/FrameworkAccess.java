/*
 * Replacement of the maker's framework interface: an optional service of the framework that tells
 * whether a bundle is one of its system bundles. The stand-in host does not register one.
 */
package com.zalnoren.mbs.framework.access;

import org.osgi.framework.Bundle;

public interface FrameworkAccess {
  boolean isSystem(Bundle bundle);
}
