// Stand-in for the AWS services the AWS SDK calls for photo upload (not available here): Cognito
// identity and credentials for an unauthenticated identity, and S3 object PUT/GET, over https with
// a self-signed certificate for 127.0.0.1 made by the JDK's keytool once per JVM.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Aws implements HttpHandler {

    static final char[] PASSWORD = "stubserver".toCharArray();
    private static final String ALIAS = "stubserver";

    /** The key pair and certificate, shared by every server in the JVM so one trust setup serves all. */
    static final class Keys {
        KeyStore server, trust;
        File trustFile;
    }

    private static Keys keys;

    final HttpsServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Aws(ExecutorService pool) throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys().server, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS sets up its named groups once per JVM from the security providers then
            // installed; a device's Conscrypt (Robolectric's) can't take the JDK's binary curves,
            // so it is set aside while they are set up.
            Provider device = Security.getProvider("Conscrypt");
            Security.removeProvider("Conscrypt");
            try {
                ssl.createSSLEngine();
            } finally {
                if (device != null) Security.insertProviderAt(device, 1);
            }
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this);
        server.setExecutor(pool);
        server.start();
    }

    static synchronized Keys keys() throws IOException {
        if (keys != null) return keys;
        File dir = Files.createTempDirectory("stubserver").toFile();
        File serverFile = new File(dir, "server.p12");
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", serverFile.getPath(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD), "-noprompt").redirectErrorStream(true).start();
        String output = new String(StubServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            Keys k = new Keys();
            k.server = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(serverFile);
            try {
                k.server.load(in, PASSWORD);
            } finally {
                in.close();
            }
            k.trust = KeyStore.getInstance("PKCS12");
            k.trust.load(null, null);
            k.trust.setCertificateEntry(ALIAS, k.server.getCertificate(ALIAS));
            k.trustFile = new File(dir, "trust.p12");
            OutputStream out = new FileOutputStream(k.trustFile);
            try {
                k.trust.store(out, PASSWORD);
            } finally {
                out.close();
            }
            serverFile.deleteOnExit();
            k.trustFile.deleteOnExit();
            dir.deleteOnExit();
            keys = k;
            return k;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String method = ex.getRequestMethod();
            byte[] body = StubServer.readAll(ex.getRequestBody());
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            // The first path segment, the bucket, is dropped, so any bucket name is accepted and
            // one key in two buckets is one object here, whereas S3 keeps them apart and answers
            // NoSuchBucket for an unknown bucket.
            String key = slash < 0 ? "" : path.substring(slash + 1);
            if (target != null && method.equals("POST")) {
                status = cognito(ex, target, body);
            } else if (key.isEmpty()) { // bucket-level calls (location, HEAD)
                status = 200;
                StubServer.send(ex, 200, "application/xml", method.equals("GET")
                        ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint>eu-west-1</LocationConstraint>"
                        .getBytes(StandardCharsets.UTF_8) : new byte[0]);
            } else if (method.equals("PUT")) {
                // Neither the request signature nor the chunk signatures are checked, unlike S3,
                // which rejects a request whose signature does not match.
                String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                boolean chunked = (encoding != null && encoding.contains("aws-chunked"))
                        || (sha != null && sha.startsWith("STREAMING-"));
                byte[] data = chunked ? unchunk(body) : body;
                objects.put(key, data);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                types.put(key, type != null ? type : "application/octet-stream");
                ex.getResponseHeaders().set("ETag", etag(data));
                status = 200;
                StubServer.send(ex, 200, null, new byte[0]);
            } else {
                // DELETE and any other method also land here and answer like GET, so the object
                // stays, whereas S3 deletes it.
                status = sendObject(ex, key);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubServer.send(ex, 500, "application/xml", "<Error><Code>InternalError</Code></Error>"
                    .getBytes(StandardCharsets.UTF_8));
        } finally {
            StubServer.log(ex, status);
            ex.close();
        }
    }

    /** Answers GET/HEAD of a stored object (the S3 path's key, or /files/KEY on the REST port). */
    int sendObject(HttpExchange ex, String key) throws IOException {
        byte[] data = objects.get(key);
        if (data == null) {
            StubServer.send(ex, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>")
                    .getBytes(StandardCharsets.UTF_8));
            return 404;
        }
        ex.getResponseHeaders().set("ETag", etag(data));
        StubServer.send(ex, 200, types.get(key), data);
        return 200;
    }

    private int cognito(HttpExchange ex, String target, byte[] body) throws IOException {
        JsonElement parsed = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        JsonObject in = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        JsonObject out = new JsonObject();
        int status = 200;
        if (target.endsWith(".GetId")) {
            // The pool is not looked up, so an unknown or malformed pool id still gets an
            // identity, with the region falling back to eu-west-1, whereas Cognito returns an
            // error.
            String pool = Data.str(in, "IdentityPoolId", "");
            String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : "eu-west-1";
            out.addProperty("IdentityId", region + ":" + UUID.randomUUID());
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            // The identity is echoed without a check and the keys are random, so they cannot sign
            // for real AWS, and Cognito fails for an unknown identity.
            out.addProperty("IdentityId", Data.str(in, "IdentityId", ""));
            JsonObject c = new JsonObject();
            c.addProperty("AccessKeyId", "ASIA" + hex(8).toUpperCase());
            c.addProperty("SecretKey", hex(20));
            c.addProperty("SessionToken", hex(32));
            c.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            out.add("Credentials", c);
        } else {
            status = 400;
            out.addProperty("__type", "UnknownOperationException");
            out.addProperty("message", target);
        }
        StubServer.send(ex, status, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8));
        return status;
    }

    /** Decodes aws-chunked: "<hex size>;chunk-signature=..\r\n<data>\r\n" ... up to a 0-size chunk. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = head.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? head : head.substring(0, semi)).trim(), 16);
            pos = eol + 2;
            if (size == 0) break;
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.append('"').toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
