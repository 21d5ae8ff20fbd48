/*
 * Replacement of the maker's utility class: runs a PrivilegedDispatcher inside
 * AccessController.doPrivileged and rethrows what it throws.
 */
package com.zalnoren.util.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class SecurityUtil {
  public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object context, Object value) throws Exception {
    return doPrivileged(dispatcher, type, context, value, null);
  }

  public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object context, Object value, Object props) throws Exception {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Object>) () -> dispatcher.dispatchPrivileged(type, context, value, props, null));
    } catch (PrivilegedActionException exc) {
      throw exc.getException();
    }
  }
}
