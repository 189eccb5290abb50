/*
 * Confirms the server's identity in two layers over one direct, unproxied socket: a TLS handshake
 * that the platform checks for chain and host name, then a SHA-256 match of the leaf certificate's
 * public key against a fixed pin list. It then sends a fresh random nonce in a plain HTTP/1.0 GET,
 * reads a size-bounded, printable-ASCII response, and requires the body to equal a fixed JSON
 * envelope whose ECDSA P-256 signature over the payload verifies against the built-in key. verify
 * runs the exchange on a separate daemon thread under a timeout and returns false on a timeout or
 * any failure it catches.
 */
package cn.obvevel.demo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Verifies the server's identity through a pinned TLS connection and a signed health response. */
public final class OperatorIdentity {
    private OperatorIdentity() { }

    /** SHA-256 pins of the server certificate's public key. */
    private static final String[] TLS_PINS = {
            "DulNSiOl2Pahjb/vdCJgkyeYsWFc5PA8cgL+F0pQlUo=",
            "g0Y9HE70QoOjeiTKrSd9ytiDvvHr2D4p9HXrDFBssPk=",
    };
    private static final String HOST = "chat-server.example";
    /**
     * Site identifier placed verbatim into the expected signed payload, so the response must carry
     * exactly this value.
     */
    private static final String SITE =
            "c55053a3444bbda0531caf5ed1a5378ca960e8b9985b496c";
    /**
     * Base64 X.509 SubjectPublicKeyInfo of the EC key that must have signed the payload; it is
     * decoded for verification and must also appear verbatim at the end of the response body.
     */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+HxxrsUOet5yWV8uDgGO1jDlSTp6zHAj5LvZjdeSfsppElarjO8M50O1DeeGaZoRbWshO1iL3ngaCJatF4Q4PQ==";
    /**
     * Group order n of P-256; signatureDer accepts r and s only in the range 1 to n-1.
     */
    private static final BigInteger P256_ORDER =
            new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    /**
     * Bounds the connect, each blocking socket read, and the total wait in verify.
     */
    private static final int TIMEOUT_MS = 8000;
    /**
     * Total bytes the status line and all header lines may consume together, CR and LF included.
     */
    private static final int HEADER_LIMIT = 8192;
    /**
     * Cap on body bytes, whether or not Content-Length is sent.
     */
    private static final int BODY_LIMIT = 4096;

    /** Runs the blocking proof on an owned socket so timeout cancellation closes the network. */
    public static boolean verify() {
        // The socket is created here rather than in probe, so closing it after a timeout also
        // aborts a connect or read still blocked in the worker thread.
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            FutureTask<Boolean> task = new FutureTask<>(() -> probe(socket));
            Thread thread = new Thread(task, "lanxin-operator-identity");
            // A daemon thread, so a worker stuck in I/O cannot keep the process alive.
            thread.setDaemon(true);
            thread.start();
            try {
                // Exceptions from probe arrive wrapped in ExecutionException, and a result not
                // ready within TIMEOUT_MS raises TimeoutException; the catch below turns both into
                // false.
                return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } finally {
                // Interrupts the worker if it is still running; it has no effect once the task has
                // completed.
                task.cancel(true);
            }
        } catch (InterruptedException failure) {
            // Restores the interrupt flag that task.get cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | ExecutionException | TimeoutException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Performs the whole proof: nonce, connection, handshake, pin check, request, response read
     * and envelope check; a false or thrown result means the server was not confirmed.
     */
    private static boolean probe(Socket socket) throws Exception {
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        // Hex-encodes the 16 random bytes into 32 lowercase digits, high nibble first; for
        // example, byte 0xA7 becomes 'a' then '7'. verifyEnvelope rechecks this exact shape.
        StringBuilder builder = new StringBuilder(32);
        for (byte item : nonceBytes) {
            builder.append(Character.forDigit((item & 0xff) >>> 4, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        }
        String nonce = builder.toString();
        // Connects with a connect timeout; setSoTimeout then bounds each later blocking read.
        socket.connect(new InetSocketAddress(HOST, 443), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        SSLContext context = SSLContext.getInstance("TLS");
        // An empty key manager array sends no client certificate; null trust managers select the
        // platform default, so the chain is still checked against the system trust store.
        context.init(new KeyManager[0], null, null);
        // Layers TLS over the already connected socket; autoClose true makes closing this
        // SSLSocket close the plain socket too.
        try (SSLSocket secure = (SSLSocket) context.getSocketFactory()
                .createSocket(socket, HOST, 443, true)) {
            SSLParameters parameters = secure.getSSLParameters();
            // HTTPS endpoint identification fails the handshake if the certificate does not match
            // HOST.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            parameters.setServerNames(Collections.singletonList(new SNIHostName(HOST)));
            // Offers TLSv1.3 and TLSv1.2 when 1.3 is supported, otherwise only TLSv1.2, so older
            // versions are never negotiated.
            parameters.setProtocols(Arrays.asList(secure.getSupportedProtocols())
                    .contains("TLSv1.3")
                    ? new String[] { "TLSv1.3", "TLSv1.2" } : new String[] { "TLSv1.2" });
            secure.setSSLParameters(parameters);
            // An explicit handshake, so the peer certificate is pinned before any request bytes
            // are written.
            secure.startHandshake();
            // Index 0 is the server's own leaf certificate; the pin covers the SHA-256 of its
            // encoded public key, so a reissued certificate with the same key still matches.
            Certificate certificate = secure.getSession().getPeerCertificates()[0];
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getPublicKey().getEncoded());
            if (!matchesTlsPin(key)) {
                return false;
            }
            // HTTP/1.0 with Connection: close lets the server end the body by closing the stream,
            // which readResponse relies on when no Content-Length is sent; identity encoding keeps
            // the body uncompressed.
            String request = "GET /api/entry-health?nonce=" + nonce
                    + " HTTP/1.0\r\nHost: " + HOST
                    + "\r\nAccept: application/json\r\nAccept-Encoding: identity\r\n"
                    + "Connection: close\r\n\r\n";
            secure.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            secure.getOutputStream().flush();
            String body = readResponse(new BufferedInputStream(secure.getInputStream()));
            // The signed payload must contain the nonce just sent, so a recorded earlier response
            // does not verify.
            return verifyEnvelope(body, nonce, SITE, PUBLIC_KEY);
        }
    }

    /**
     * Decodes each Base64 pin and compares it with MessageDigest.isEqual, returning true at the
     * first match; a length mismatch simply fails.
     */
    private static boolean matchesTlsPin(byte[] digest) {
        for (String expected : TLS_PINS) {
            byte[] pin = Base64.getDecoder().decode(expected);
            if (MessageDigest.isEqual(digest, pin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a minimal HTTP response (status line, headers up to an empty line, then the body) and
     * throws IOException on any deviation instead of returning partial data.
     */
    private static String readResponse(InputStream input) throws IOException {
        // A one-element array, so line can decrement a single budget shared across calls.
        int[] budget = { HEADER_LIMIT };
        // Only a 200 response with an uncompressed JSON body is accepted.
        if (!line(input, budget).matches("HTTP/1\\.[01] 200(?: [ -~]*)?")) {
            throw new IOException();
        }
        Map<String, String> headers = new HashMap<>();
        while (true) {
            String line = line(input, budget);
            if (line.isEmpty()) {
                break;
            }
            int separator = line.indexOf(':');
            // No colon gives -1 and a leading colon gives an empty name; both reject the response.
            if (separator <= 0) {
                throw new IOException();
            }
            String name = line.substring(0, separator).toLowerCase(Locale.ROOT);
            // Header names must consist of HTTP token characters.
            if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) {
                throw new IOException();
            }
            // Only the four headers that decide how the body is framed or encoded are kept; any
            // other header is syntax-checked and dropped.
            if (name.equals("content-type") || name.equals("content-encoding")
                    || name.equals("content-length") || name.equals("transfer-encoding")) {
                // A repeat of a kept header rejects the response, so conflicting framing values
                // are never resolved.
                if (headers.put(name, line.substring(separator + 1).trim()) != null) {
                    throw new IOException();
                }
            }
        }
        // A missing Content-Type fails the match; only application/json with an optional utf-8
        // charset passes.
        String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        if (!type.matches("application/json(?:\\s*;\\s*charset\\s*="
                + "\\s*(?:utf-8|\"utf-8\"))?")
                || headers.containsKey("transfer-encoding")
                || !headers.getOrDefault("content-encoding", "identity")
                .equalsIgnoreCase("identity")) {
            throw new IOException();
        }
        String rawLength = headers.get("content-length");
        // At most five digits keeps parseInt from overflowing; 99999, for example, parses and is
        // then rejected as larger than BODY_LIMIT.
        if (rawLength != null && !rawLength.matches("[0-9]{1,5}")) {
            throw new IOException();
        }
        // -1 marks an unknown length, and the loop then reads until end of stream.
        int length = rawLength == null ? -1 : Integer.parseInt(rawLength);
        if (length > BODY_LIMIT) {
            throw new IOException();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (length < 0 || body.size() < length) {
            int item = input.read();
            if (item == -1) {
                break;
            }
            // The size check comes before the write, so a body without a length may hold exactly
            // BODY_LIMIT bytes and fails on one more.
            if (item < 0x20 || item > 0x7e || body.size() == BODY_LIMIT) {
                throw new IOException();
            }
            body.write(item);
        }
        // A declared length not reached before end of stream rejects the truncated body.
        if (length >= 0 && body.size() != length) {
            throw new IOException();
        }
        return new String(body.toByteArray(), StandardCharsets.US_ASCII);
    }

    /**
     * Reads one CRLF-terminated line, charging every byte read, CR and LF included, against
     * budget[0]. A bare LF, a CR not followed by LF, end of stream (read returns -1, below 0x20)
     * or any non-printable byte throws.
     */
    private static String line(InputStream input, int[] budget) throws IOException {
        StringBuilder output = new StringBuilder();
        while (true) {
            if (--budget[0] < 0) {
                throw new IOException();
            }
            int item = input.read();
            if (item == '\r') {
                if (--budget[0] < 0 || input.read() != '\n') {
                    throw new IOException();
                }
                return output.toString();
            }
            if (item < 0x20 || item > 0x7e) {
                throw new IOException();
            }
            output.append((char) item);
        }
    }

    private static boolean verifyEnvelope(String body, String nonce, String site,
                                          String publicKey) throws Exception {
        // Only 32 hex digits may be spliced into the JSON built below.
        if (!nonce.matches("[a-f0-9]{32}")) {
            return false;
        }
        // These are the exact bytes the server must have signed; because no JSON parser is used,
        // field order and spacing must match.
        String payload = "{\"service\":\"junshutong\",\"schemaVersion\":1,"
                + "\"siteId\":\"" + site + "\",\"nonce\":\"" + nonce + "\"}";
        String prefix = "{\"payload\":" + payload + ",\"signature\":\"";
        String suffix = "\",\"publicKey\":\"" + publicKey + "\"}";
        // 86 is the unpadded base64url length of a 64-byte r||s signature (64 × 4 / 3 = 85.3,
        // rounded up). With the prefix and suffix checks, the body must match the template byte
        // for byte except for the signature.
        if (body.length() != prefix.length() + 86 + suffix.length()
                || !body.startsWith(prefix) || !body.endsWith(suffix)) {
            return false;
        }
        String signatureText = body.substring(prefix.length(), prefix.length() + 86);
        if (!signatureText.matches("[A-Za-z0-9_-]{86}")) {
            return false;
        }
        // 86 characters decode to 64 bytes, the two 32-byte halves that signatureDer splits.
        byte[] signature = Base64.getUrlDecoder().decode(signatureText);
        // Unpadded canonical form prevents padded or non-canonical aliases of the signature.
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
                .equals(signatureText)) {
            return false;
        }
        byte[] derSignature = signatureDer(signature);
        if (derSignature == null) {
            return false;
        }
        KeyFactory factory = KeyFactory.getInstance("EC");
        // Verification uses the built-in key; the copy in the response only had to match it.
        PublicKey trusted = factory.generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(trusted);
        verifier.update(payload.getBytes(StandardCharsets.US_ASCII));
        // SHA256withECDSA here takes the DER-encoded signature produced by signatureDer.
        return verifier.verify(derSignature);
    }

    /**
     * Converts a raw 64-byte r||s signature into DER SEQUENCE { INTEGER r, INTEGER s }, returning
     * null when either value is 0 or not below the group order. toByteArray gives the minimal
     * two's-complement form: leading zero bytes are dropped, and a 0x00 is prepended when the top
     * bit is set, so r starting 0x8A becomes 02 21 00 8A and so on. Content is at most 2 × (2 +
     * 33) = 70 bytes, so single-byte lengths are enough.
     */
    private static byte[] signatureDer(byte[] rawSignature) {
        ByteArrayOutputStream sequence = new ByteArrayOutputStream(70);
        for (int offset : new int[] { 0, 32 }) {
            BigInteger item = new BigInteger(1, Arrays.copyOfRange(
                    rawSignature, offset, offset + 32));
            if (item.signum() == 0 || item.compareTo(P256_ORDER) >= 0) {
                return null;
            }
            byte[] encoded = item.toByteArray();
            sequence.write(0x02);
            sequence.write(encoded.length);
            sequence.write(encoded, 0, encoded.length);
        }
        byte[] der = new byte[sequence.size() + 2];
        der[0] = 0x30;
        der[1] = (byte) sequence.size();
        System.arraycopy(sequence.toByteArray(), 0, der, 2, sequence.size());
        return der;
    }

}
