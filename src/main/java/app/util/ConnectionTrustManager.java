/*
 * X.509 trust manager that keeps a LicenseManager reference; its client and server checks have
 * empty bodies and never throw, so each chain passes.
 */
package app.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class ConnectionTrustManager implements X509TrustManager {
   final LicenseManager licenseManager;

   ConnectionTrustManager(LicenseManager licenseManager) {
      this.licenseManager = licenseManager;
   }

   @Override
   public final X509Certificate[] getAcceptedIssuers() {
      // Returns null, not an empty array.
      return null;
   }

   @Override
   public final void checkClientTrusted(X509Certificate[] certs, String authType) {
   }

   @Override
   public final void checkServerTrusted(X509Certificate[] certs, String authType) {
   }
}
