/*
 * Hostname verifier keeping a LicenseManager reference; verify returns true whatever the hostname
 * or session, so no name mismatch is rejected.
 */
package app.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class SessionHostnameVerifier implements HostnameVerifier {
   final LicenseManager licenseManager;

   SessionHostnameVerifier(LicenseManager licenseManager) {
      this.licenseManager = licenseManager;
   }

   @Override
   public final boolean verify(String hostname, SSLSession session) {
      return true;
   }
}
