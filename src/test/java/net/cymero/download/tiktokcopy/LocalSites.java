/*
 * Starts one HTTPS server on localhost port 443 that answers for four host names from a map of
 * canned responses and logs every request it gets. The constructor makes a self-signed certificate
 * for those names and stores it in a temporary PKCS12 file. It points the JVM-wide trust-store
 * properties at that file before starting, and tests then fill answers, read served and call
 * close.
 */
package net.cymero.download.tiktokcopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The outside sites the app calls, served on this machine: the test JVM's hosts file points their
 * names here, and the JVM trusts this server's certificate. Answers are set per "host path".
 */
final class LocalSites {
    /**
     * Keyed by the request's Host header, one space and its encoded path, e.g. "vm.tiktok.com
     * /abc"; concurrent because the dispatcher reads it on server threads.
     */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Keys of all requests in arrival order, including those that got a 404.
     */
    final List<String> served = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    LocalSites() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("ssstik.io")
                .addSubjectAlternativeName("www.tiktok.com")
                .addSubjectAlternativeName("vm.tiktok.com")
                .addSubjectAlternativeName("tiktokfull.com")
                .build();
        File trustStore = File.createTempFile("local-sites", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty store; a key store must be loaded before
            // entries can be set in it.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("local-sites", certificate.certificate());
            keyStore.store(out, "local".toCharArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The JVM reads these when it first builds its default SSL context, so they only take
        // effect if nothing in this JVM has built one yet.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "local");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1)); // keeps the Host header
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String key = request.getHeader("Host") + " " + request.getRequestUrl().encodedPath();
                served.add(key);
                MockResponse answer = answers.get(key);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("localhost"), 443);
    }

    void close() throws IOException {
        server.shutdown();
    }
}
