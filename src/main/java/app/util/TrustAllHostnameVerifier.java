package app.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {

   /**
    * The default verifier is fetched per call, so replacing it through HttpsURLConnection also
    * changes this result.
    */
   @Override
   public final boolean verify(String hostname, SSLSession session) {
      // Un nombre que no es el del certificado se rechaza, como con el verificador por defecto
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
