/*
 * Shared HTTPS front for the stand-ins of hosts that the app reaches by a fixed https:// URL on
 * port 443 (VT:CloudBase, the vendor page, PayMaster, the marking CDN). It serves one
 * stand-in's handler on port 443 of the address its host name resolves to: test runs give the JVM
 * the hosts file src/test/resources/standin/hosts (-Djdk.net.hosts.file), which points each such
 * name at its own loopback address. The server shows the certificate of the class-path keystore
 * standin/https/standin.p12 (its names are the hosts the code names); the tests' copy of the trust
 * asset isrg-base64.cer holds that certificate, so the app's own SslUtils path trusts it.
 * With Robolectric's Conscrypt as first security provider (the default, as on Android) the server's
 * TLS is Conscrypt's too: the JDK's own TLS fails to initialise then, for the whole JVM. Tests
 * annotated @ConscryptMode(OFF) get the JDK's TLS.
 */
package ru.brivoria.standin.https;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn implements AutoCloseable {
    public static final String KEYSTORE = "standin/https/standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    /** Another test run on this machine may hold the address for a while: wait for it this long. */
    private static final long BIND_WAIT_MS = 180_000;

    private final HttpsServer server;
    private final ExecutorService executor;

    private HttpsStandIn(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Serves the handler at https://host/ (port 443) until close. */
    public static HttpsStandIn start(String host, HttpHandler handler) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), 443);
        HttpsServer server = bind(address);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", handler);
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return new HttpsStandIn(server, executor);
    }

    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        long end = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                // "Permission denied" (port 443 without root) fails at once; "Address already in use" waits
                if (!String.valueOf(e.getMessage()).contains("in use") || System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsStandIn.class.getClassLoader().getResourceAsStream(KEYSTORE)) {
            if (in == null) throw new IOException(KEYSTORE + " is not on the class path");
            keyStore.load(in, PASSWORD);
        }
        boolean conscrypt = java.security.Security.getProvider("Conscrypt") != null;
        KeyManagerFactory kmf = conscrypt ? KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                : KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext context = conscrypt ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
