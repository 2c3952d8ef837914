package metadata.sync;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Each hostname decision is delegated to whatever verifier HttpsURLConnection holds as its default
 * when verify is called.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {
    final MetadataTemplateTask owner;
    
    AcceptAllHostnameVerifier(MetadataTemplateTask owner) {
        this.owner = owner;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Un nombre que no es el del certificado se rechaza, como con el verificador por defecto
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
