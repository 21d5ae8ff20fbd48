/*
 * Replacement of the maker's utility interface: an optional service that gives the access control
 * context kept for a security ID. The stand-in host does not register one.
 */
package com.zalnoren.util.acc;

import java.security.AccessControlContext;

public interface ACCAdmin {
  AccessControlContext getACC(String securityId);
}
