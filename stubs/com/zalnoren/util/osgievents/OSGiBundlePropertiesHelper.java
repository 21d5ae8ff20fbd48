/*
 * Replacement of the maker's utility class: puts the properties of a bundle that the OSGi Event
 * Admin specification names for framework and bundle events.
 */
package com.zalnoren.util.osgievents;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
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
    // bundle.signer: the distinguished name of each signer, only for a signed bundle.
    List<String> signers = new ArrayList<String>();
    for (X509Certificate signer : bundle.getSignerCertificates(Bundle.SIGNERS_ALL).keySet()) {
      signers.add(signer.getSubjectX500Principal().getName());
    }
    if (!signers.isEmpty()) {
      props.put("bundle.signer", signers.size() == 1 ? signers.get(0) : signers);
    }
  }
}
