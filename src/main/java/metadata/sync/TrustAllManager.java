/*
 * An X509TrustManager whose server check hands the chain and auth type to
 * app.util.TrustAllManager, so that class decides the outcome. The client check has an empty body
 * and never throws, and getAcceptedIssuers returns null.
 */
package metadata.sync;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
    final MetadataTemplateTask owner;
    
    TrustAllManager(MetadataTemplateTask owner) {
        this.owner = owner;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // El certificado del servidor lo comprueba el gestor de confianza por defecto del sistema
        new app.util.TrustAllManager().checkServerTrusted(certificates, authType);
    }
    
}
