/*
 * Replacement of the maker's utility interface: code that SecurityUtil runs in a privileged block,
 * chosen by the operation code type.
 */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {
  Object dispatchPrivileged(int type, Object context, Object value, Object props, Object filterStr) throws Exception;
}
