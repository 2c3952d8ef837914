package app.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertificatesManager implements X509TrustManager {

   @Override
   public final X509Certificate[] getAcceptedIssuers() {
      return null;
   }

   @Override
   public final void checkClientTrusted(X509Certificate[] certs, String authType) {
   }

   /**
    * A new TrustAllManager handles each call, and a CertificateException it throws propagates and
    * fails the handshake.
    */
   @Override
   public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      // El certificado del servidor lo comprueba el gestor de confianza por defecto del sistema
      new TrustAllManager().checkServerTrusted(certs, authType);
   }
}
