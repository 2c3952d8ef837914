/*
 * Builds an SSLContext that delegates to the platform context for the chosen protocol but
 * restricts everything it hands out. Engines, sockets and server sockets get only that one
 * protocol enabled. Their cipher suites are the allowed ones they support, minus the excluded
 * ones, as computed by suites(). The factory wrappers apply the same configuration to each socket
 * they create. The setters keep the arrays they are given, and the built context reads the
 * builder's fields on every call, so later setter calls also change contexts that were already
 * built.
 */
package tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Contexto TLS con las suites de cifrado permitidas, las excluidas y el protocolo.
 * Las conexiones que crea, también las de sus server sockets, usan solo el protocolo indicado y las
 * suites permitidas que admite la plataforma, menos las excluidas.
 */
public final class SslContextBuilder {

    /**
     * Empty by default, so until withCipherSuites is called suites() yields no suite to enable.
     */
    private String[] allowed = new String[0];
    private String[] excluded = new String[0];
    /**
     * Used both to look up the delegate context and as the single protocol enabled on every engine
     * and socket.
     */
    private String protocol = "TLSv1.2";

    /**
     * Instances come only from newBuilder.
     */
    private SslContextBuilder() { }

    public static final SslContextBuilder newBuilder() {
        return new SslContextBuilder();
    }

    /**
     * A null array would make suites() throw when Arrays.asList is called on it.
     */
    public final SslContextBuilder withCipherSuites(String... suites) {
        this.allowed = suites;
        return this;
    }

    /**
     * removeAll drops every occurrence of each excluded name from the result.
     */
    public final SslContextBuilder withoutCipherSuites(String... suites) {
        this.excluded = suites;
        return this;
    }

    public final SslContextBuilder withProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /**
     * An unknown protocol makes getInstance throw NoSuchAlgorithmException here. The returned
     * context must still be initialized through init, which reaches delegate.init, before any
     * factory, engine or session context is used.
     */
    public final SSLContext build() throws GeneralSecurityException {
        final SSLContext delegate = SSLContext.getInstance(this.protocol);
        SSLContextSpi spi = new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
                delegate.init(km, tm, random);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return new RestrictedSocketFactory(delegate.getSocketFactory());
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return new RestrictedServerSocketFactory(delegate.getServerSocketFactory());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return configure(delegate.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return configure(delegate.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return delegate.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return delegate.getClientSessionContext();
            }
        };
        // SSLContext has a protected constructor, hence the empty anonymous subclass; it reports
        // the delegate's provider.
        return new SSLContext(spi, delegate.getProvider(), this.protocol) { };
    }

    // Suites permitidas que admite la plataforma, menos las excluidas
    private String[] suites(String[] supported) {
        // Order follows allowed: with allowed [A, B, C], supported [B, C, D] and excluded [C],
        // retainAll leaves [B, C] and removeAll leaves [B].
        List<String> result = new ArrayList<String>(Arrays.asList(this.allowed));
        result.retainAll(Arrays.asList(supported));
        result.removeAll(Arrays.asList(this.excluded));
        return result.toArray(new String[0]);
    }

    private SSLEngine configure(SSLEngine engine) {
        // If the engine does not support the protocol, setEnabledProtocols throws
        // IllegalArgumentException.
        engine.setEnabledProtocols(new String[] {this.protocol});
        engine.setEnabledCipherSuites(suites(engine.getSupportedCipherSuites()));
        return engine;
    }

    private Socket configure(Socket socket) {
        // Sockets that are not SSLSocket pass through unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            ssl.setEnabledProtocols(new String[] {this.protocol});
            ssl.setEnabledCipherSuites(suites(ssl.getSupportedCipherSuites()));
        }
        return socket;
    }

    private ServerSocket configure(ServerSocket socket) {
        // Precondition: the delegate's server socket factory returns SSLServerSocket instances.
        SSLServerSocket ssl = (SSLServerSocket) socket;
        ssl.setEnabledProtocols(new String[] {this.protocol});
        ssl.setEnabledCipherSuites(suites(ssl.getSupportedCipherSuites()));
        return socket;
    }

    /**
     * Wraps the delegate's client factory. Every createSocket overload configures the socket it
     * gets back, including the layered overload that wraps an existing socket.
     */
    private final class RestrictedSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory factory;

        RestrictedSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Both the default and the supported lists are filtered from the delegate's supported
            // suites, not from its defaults.
            return suites(this.factory.getSupportedCipherSuites());
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return suites(this.factory.getSupportedCipherSuites());
        }

        @Override
        public Socket createSocket() throws IOException {
            return configure(this.factory.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return configure(this.factory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return configure(this.factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return configure(this.factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return configure(this.factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return configure(this.factory.createSocket(address, port, localAddress, localPort));
        }
    }

    /**
     * Server-side counterpart of RestrictedSocketFactory: each createServerSocket overload
     * configures the socket before returning it.
     */
    private final class RestrictedServerSocketFactory extends SSLServerSocketFactory {
        private final SSLServerSocketFactory factory;

        RestrictedServerSocketFactory(SSLServerSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return suites(this.factory.getSupportedCipherSuites());
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return suites(this.factory.getSupportedCipherSuites());
        }

        @Override
        public ServerSocket createServerSocket() throws IOException {
            return configure(this.factory.createServerSocket());
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return configure(this.factory.createServerSocket(port));
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return configure(this.factory.createServerSocket(port, backlog));
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return configure(this.factory.createServerSocket(port, backlog, address));
        }
    }
}
