package metadata.sync;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {
    final MetadataTemplateTask owner;
    
    AcceptAllHostnameVerifier(MetadataTemplateTask owner) {
        this.owner = owner;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return true;
    }

}
