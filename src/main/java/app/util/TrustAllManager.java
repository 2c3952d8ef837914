/*
 * Passes certificate checks for client and server chains on to the platform's default X509 trust
 * manager, which each instance looks up once when it is created. If the platform offers none, the
 * class reports no accepted issuers and rejects every chain with a CertificateException.
 */
package app.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

  // Gestor de confianza por defecto del sistema; null si no está disponible
  private final X509TrustManager defaultManager = findDefaultManager();

  private static X509TrustManager findDefaultManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trust store.
      factory.init((KeyStore) null);
      // Only the first X509TrustManager found is used; any later ones are ignored.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      // A failed lookup yields null, and every method below treats null as reject all.
      return null;
    }
    return null;
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    if (defaultManager == null) {
      return new X509Certificate[0];
    }
    return defaultManager.getAcceptedIssuers();
  }

  @Override
  public final void checkClientTrusted(final X509Certificate[] xcs, final String string) throws CertificateException {
    if (defaultManager == null) {
      throw new CertificateException("No trust manager available");
    }
    defaultManager.checkClientTrusted(xcs, string);
  }

  @Override
  public final void checkServerTrusted(final X509Certificate[] xcs, final String string) throws CertificateException {
    if (defaultManager == null) {
      throw new CertificateException("No trust manager available");
    }
    defaultManager.checkServerTrusted(xcs, string);
  }
}
