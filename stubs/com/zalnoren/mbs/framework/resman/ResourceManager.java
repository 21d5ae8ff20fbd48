/*
 * Replacement of the maker's framework interface: an optional service of the framework that
 * switches the resource context of the current thread. Each switch returns the previous context,
 * which switchToContext restores. The stand-in host does not register one.
 */
package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;

public interface ResourceManager {
  String switchToBundleContext(Bundle bundle) throws Exception;

  String switchToObjectContext(Object object) throws Exception;

  void switchToContext(String context) throws Exception;
}
