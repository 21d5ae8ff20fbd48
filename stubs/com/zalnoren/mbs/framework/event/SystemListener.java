/*
 * Replacement of the maker's framework interface: a listener of the framework that reports whether
 * a timeout occurred.
 */
package com.zalnoren.mbs.framework.event;

public interface SystemListener {
  boolean timeoutOccured();
}
