/*
 * A JUnit test that posts a form through Poster, a subclass of e, to a local HTTPS MockWebServer
 * that queues a gzip-encoded reply and then a plain one. Each post waits on a latch that the
 * overridden a(boolean) releases, then the test checks the recorded request's method, form body
 * and content type, plus succeeded and j_2 for each reply.
 */
package com.baidu.location.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.Test;

/** HttpsPostThread posts a form over HTTPS (to a server on loopback) and hands back the reply. */
public class HttpsPostThreadTest {

    @Test
    public void postsFormAndReadsGzipAndPlainReplies() throws Exception {
        // The canonical host name is added as a second subject name so the certificate still
        // matches if localhost resolves to another name.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName(host).build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        // Built from the same held certificate the server presents, so the client handshake can
        // complete.
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build();

        Buffer gzipped = new Buffer();
        // Closing the GzipSink writes the gzip trailer, so the body is complete only after the try
        // block.
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("{\"loc\":\"压缩\"}");
        }
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCerts.sslSocketFactory(), false);
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));
        server.enqueue(new MockResponse().setBody("plain reply"));
        // Port 0 lets the system pick a free port, which server.url then uses.
        server.start(InetAddress.getByName("localhost"), 0);

        // The previous default is saved and put back in finally so later code in the JVM keeps it.
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
        try {
            // LinkedHashMap keeps insertion order, which the body assertion qt=loc&cl=7 depends
            // on; the int 7 appears as its decimal text.
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("qt", "loc");
            form.put("cl", 7);
            Poster first = post(server.url("/sdk.php").toString(), form);
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("qt=loc&cl=7", request.getBody().readUtf8());
            assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
            assertEquals(Boolean.TRUE, first.succeeded);
            assertEquals("{\"loc\":\"压缩\"}", first.j_2);

            // The second post gets the second queued response, the plain body without
            // Content-Encoding.
            Poster second = post(server.url("/sdk.php").toString(), form);
            assertEquals(Boolean.TRUE, second.succeeded);
            assertEquals("plain reply", second.j_2);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            server.shutdown();
        }
    }

    private static Poster post(String url, Map<String, Object> form) throws InterruptedException {
        Poster poster = new Poster();
        poster.a(url, form);
        // Waits at most 10 seconds; false means a(boolean) was never called.
        assertTrue("no outcome", poster.done.await(10, TimeUnit.SECONDS));
        return poster;
    }

    private static class Poster extends e {
        final CountDownLatch done = new CountDownLatch(1);

        /**
         * Calls super first, then counts down, so the test resumes only after the superclass call
         * has returned.
         */
        @Override
        void a(boolean ok) {
            super.a(ok);
            done.countDown();
        }
    }
}
