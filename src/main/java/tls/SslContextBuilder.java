package tls;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Contexto TLS con las suites de cifrado permitidas, las excluidas y el protocolo.
 */
public final class SslContextBuilder {

    private String[] allowed = new String[0];
    private String[] excluded = new String[0];
    private String protocol = "TLSv1.2";

    private SslContextBuilder() { }

    public static final SslContextBuilder newBuilder() {
        return new SslContextBuilder();
    }

    public final SslContextBuilder withCipherSuites(String... suites) {
        this.allowed = suites;
        return this;
    }

    public final SslContextBuilder withoutCipherSuites(String... suites) {
        this.excluded = suites;
        return this;
    }

    public final SslContextBuilder withProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public final SSLContext build() throws GeneralSecurityException {
        // TODO area sync
        return SSLContext.getInstance(this.protocol);
    }
}
