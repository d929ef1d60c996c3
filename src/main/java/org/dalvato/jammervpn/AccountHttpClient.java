/*
 * Sends one account API request per call over HttpsURLConnection and refuses any other scheme.
 * Server trust rests only on comparing a SHA-256 digest of the leaf certificate's public key with
 * a configured pin. The hostname verifier accepts only the configured host. Both the socket
 * factory and the verifier are built once in the constructor and installed on every connection.
 * Each reply is returned with its status and body whatever the status code. Bodies over 16 KiB and
 * all transport problems surface as IOException, which AccountClient reports as a network error.
 */
package org.dalvato.jammervpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The production {@link AccountClient.Transport}: HTTPS only, certificate
 * verification by SPKI pin, hostname bound to the pinned host, a response-size
 * cap, and no redirects.
 */
public final class AccountHttpClient implements AccountClient.Transport {
    /** A larger body is refused. */
    static final int MAX_BODY_BYTES = 16 * 1024;
    /**
     * Connect and read timeouts of 10 s each bound how long a single exchange can block.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    private final String baseUrl;
    private final String pinnedHost;
    private final byte[] expectedPin;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    /**
     * @param baseUrl the account API endpoint; a trailing slash is dropped;
     * @param pinnedHost the host every connection must target (hostname binding);
     * @param pinBase64 expected SHA-256 of the server's SPKI, base64 encoded.
     */
    public AccountHttpClient(String baseUrl, String pinnedHost, String pinBase64)
            throws GeneralSecurityException {
        // Dropping one trailing slash lets paths that start with "/" be appended cleanly: "base/"
        // plus "/v1/login" gives "base/v1/login".
        this.baseUrl = baseUrl.endsWith("/")
                ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.pinnedHost = Objects.requireNonNull(pinnedHost, "pinnedHost");
        this.expectedPin = SpkiPin.decodeBase64Pin(pinBase64);
        // A SHA-256 digest is 32 bytes, so checking the length here makes a malformed pin fail at
        // construction instead of on every handshake.
        if (expectedPin.length != 32) {
            throw new GeneralSecurityException("configured pin must be a SHA-256 digest");
        }
        PinnedTrustManager pinManager = new PinnedTrustManager();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers and null random source select the defaults. The pin manager is the
        // only trust manager, so no system certificate authority is consulted.
        sslContext.init(null, new TrustManager[]{pinManager}, null);
        this.sslSocketFactory = sslContext.getSocketFactory();
        // The hostname is compared with pinnedHost by exact, case-sensitive String.equals, so a
        // base URL naming any other host fails verification.
        this.hostnameVerifier = (hostname, session) -> pinnedHost.equals(hostname);
    }

    @Override
    public AccountClient.HttpReply exchange(String method, String path, byte[] body,
                                            String authorization) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // With redirects off, a 3xx reply is returned as is; AccountClient then maps it to
            // BAD_RESPONSE.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // openConnection does not connect yet; the connection is made at getOutputStream or
            // getResponseCode. Because of that, this scheme check and the factory and verifier set
            // next all take effect before any network I/O.
            if (!(connection instanceof HttpsURLConnection)) {
                // Fail closed: this transport refuses plain http and anything else.
                throw new IOException("the account API endpoint must be https");
            }
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(sslSocketFactory);
            https.setHostnameVerifier(hostnameVerifier);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends an exact Content-Length and lets the body be
                // written without internal buffering.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for error statuses, so bodies for
            // statuses of 400 and above come from the error stream, which may be null.
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            return new AccountClient.HttpReply(status, readBounded(stream));
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection even when writing, reading or
                // the size check throws.
                connection.disconnect();
            }
        }
    }

    private String readBounded(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try (InputStream input = stream) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is checked before each write, so no more than 16384 bytes are ever
                // buffered. For example, with 16000 bytes held, a further 1024-byte read makes
                // 17024 and throws.
                if (out.size() + read > MAX_BODY_BYTES) {
                    throw new IOException("response body too large");
                }
                out.write(buffer, 0, read);
            }
        }
        // The bytes are decoded only after the whole body is read, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Chain validation by pin only: the leaf certificate's SPKI digest must equal
     * the configured pin. There is no trust-anchor store and no client certificate.
     */
    private final class PinnedTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // This manager never authenticates clients, so any client-side check is refused
            // outright.
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("no server certificate");
            }
            // Only chain[0], the server's own certificate, is checked; its public key's encoded
            // SubjectPublicKeyInfo is hashed, and other certificates in the chain are not
            // examined.
            byte[] actual = SpkiPin.sha256(chain[0].getPublicKey().getEncoded());
            if (!SpkiPin.fixedTimeEquals(expectedPin, actual)) {
                throw new CertificateException(
                        "server certificate does not match the pinned key");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No issuers are advertised, so there is no trust-anchor list to offer.
            return new X509Certificate[0];
        }
    }
}
