// Stand-in for the app's backend server (not available here): the REST API over http on a
// loopback port, uploaded photos under /files/, and the AWS side (Cognito, S3) over https.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }
    });
    private final Rest rest = new Rest();
    private final Aws aws;
    private final HttpServer http;

    private StubServer(int port) throws IOException {
        aws = new Aws(pool);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) and its AWS side on a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** host:port of the https AWS side, for the regions file's Hostname. */
    public String awsHost() {
        return "127.0.0.1:" + aws.server.getAddress().getPort();
    }

    /** Base URL of uploaded photos: url()/files/KEY serves the object stored under KEY. */
    public String filesUrl() {
        return url() + "/files/";
    }

    /** The last e-mail code (verification or reset) issued for that username, or null. */
    public String lastCode(String username) {
        return rest.lastCode(username);
    }

    /** Marks every access token issued so far expired: the next bearer call gets 401. */
    public void expireAccessTokens() {
        rest.expireAccessTokens();
    }

    /** The subscription of that username's seller ran out a day ago. */
    public void expireSubscription(String username) {
        rest.expireSubscription(username);
    }

    /** For tests: the device id (push token) held for that username, or null. */
    public String deviceId(String username) {
        return rest.deviceId(username);
    }

    /** For tests: the last feedback received, as JSON, or null. */
    public String lastFeedback() {
        return rest.lastFeedback();
    }

    /** Trust store (certificate only) for the AWS side's self-signed certificate for 127.0.0.1. */
    public static KeyStore trustStore() throws IOException {
        return Aws.keys().trust;
    }

    /** The same trust store as a PKCS12 file, e.g. for javax.net.ssl.trustStore. */
    public static String trustStorePath() throws IOException {
        return Aws.keys().trustFile.getAbsolutePath();
    }

    public static char[] trustStorePassword() {
        return Aws.PASSWORD.clone();
    }

    public void stop() {
        http.stop(0);
        aws.server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
                status = aws.sendObject(ex, path.substring("/files/".length()));
                return;
            }
            Rest.Req r = new Rest.Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders());
            JsonElement out;
            try {
                out = rest.handle(r);
                status = 200;
            } catch (Rest.Fail f) {
                status = f.status;
                out = error(f.error, f.getMessage());
            } catch (JsonParseException | NumberFormatException e) {
                status = 400;
                out = error("bad_request", String.valueOf(e.getMessage()));
            }
            send(ex, status, "application/json; charset=utf-8", new Gson().toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    new Gson().toJson(error("server_error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            log(ex, status);
            ex.close();
        }
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("message", message);
        return o;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void log(HttpExchange ex, int status) {
        System.out.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stubserver] REST " + s.url() + "  files " + s.filesUrl() + "  AWS https://" + s.awsHost()
                + "  trust store " + trustStorePath());
        synchronized (s) {
            s.wait();
        }
    }
}
