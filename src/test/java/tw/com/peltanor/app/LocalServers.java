package tw.com.peltanor.app;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Test helper: the hosts that the code names are pointed at 127.0.0.1 by src/test/resources/hosts
 * (jdk.net.hosts.file), and answered here by a local HTTPS server on port 443 whose certificate the
 * JVM's default trust store is set to trust.
 */
final class LocalServers {

    /**
     * Both hosts are named in the certificate, so TLS host checks pass for either.
     */
    static MockWebServer startHttps() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("srv02.pushhost.example")
                .addSubjectAlternativeName("api.service.example")
                .build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("local", certificate.certificate());
        // The trust store properties take a file path, so the in-memory store is written to a
        // temporary file.
        File trustFile = File.createTempFile("trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        // The default TLS context reads these once, so they must be set before the first HTTPS
        // connection in the JVM.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        // Port 443 lets https URLs with no port reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }
}
