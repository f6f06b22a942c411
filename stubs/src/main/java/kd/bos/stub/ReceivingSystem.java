// Stand-in for the receiving system a delivery sends packages to, with the two platform web calls it makes back: a
// small HTTP server on 127.0.0.1 that keeps what it receives. Not a platform class; like Host, a name of its own.
//   POST /api/accessToken          platform: an access token for the app id and secret set here
//   GET  /attachment/download.do   platform: a file of the attachment file service (?path=...&access_token=...)
//   POST /receive/notice           receiving system: a file-server notice ({appid, reqid, file, sign, ...}), answers
//                                  {"status":"succeed"} when the appid is its own, else {"status":"failed"}
//   POST /receive/data             receiving system: a data report ({dataPath, dataName, sm3, ...}); it downloads
//                                  dataPath and keeps the package under dataName, answering {"code":"10000"} when its
//                                  SM3 is the one reported ("20001" when the download fails, "20002" on another SM3)
package kd.bos.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.digests.SM3Digest;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Runs one HTTP server on a free loopback port, with four handlers that share the issued tokens
 * and the received notices and packages. A token is issued only for the matching app id and
 * secret, and a download needs such a token and an existing attachment path, or it gets 404. A
 * notice or data report is recorded before it is checked, so one with a foreign appid is still
 * kept. A data report fetches its dataPath with a new HttpClient and stores the package under
 * dataName before comparing SM3, so a mismatched package is kept too. close stops the server at
 * once and interrupts the pool.
 */
public class ReceivingSystem implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String appId;
    private final String appSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The notices received, in order, as sent. */
    public final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    /** The packages received by data report, by their name, in the order received. */
    public final Map<String, List<byte[]>> packages = new ConcurrentHashMap<>();

    public ReceivingSystem(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/accessToken", this::token);
        server.createContext("/attachment/download.do", this::download);
        server.createContext("/receive/notice", this::notice);
        server.createContext("/receive/data", this::data);
        // a data report downloads from this same server while it is answered
        server.setExecutor(executor);
        server.start();
    }

    /** The base url, http://127.0.0.1:port. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        JSONObject request = JSONObject.parseObject(body(exchange));
        if (!appId.equals(request.getString("appId")) || !appSecret.equals(request.getString("appSecret"))) {
            reply(exchange, 401, "{\"error\":\"invalid app\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        reply(exchange, 200, answer.toJSONString());
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        if (!tokens.contains(query.get("access_token")) || !FileServiceFactory.getAttachmentFileService().exists(query.get("path"))) {
            reply(exchange, 404, "");
            return;
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(query.get("path"))) {
            byte[] bytes = in.readAllBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void notice(HttpExchange exchange) throws IOException {
        JSONObject notice = JSONObject.parseObject(body(exchange));
        notices.add(notice);
        if (!appId.equals(notice.getString("appid"))) {
            reply(exchange, 200, "{\"status\":\"failed\",\"msg\":\"unknown appid\"}");
            return;
        }
        reply(exchange, 200, "{\"status\":\"succeed\"}");
    }

    private void data(HttpExchange exchange) throws IOException {
        JSONObject notice = JSONObject.parseObject(body(exchange));
        notices.add(notice);
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(notice.getString("dataPath"))).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                reply(exchange, 200, "{\"code\":\"20001\",\"msg\":\"download failed\"}");
                return;
            }
            packages.computeIfAbsent(notice.getString("dataName"), name -> new CopyOnWriteArrayList<>()).add(response.body());
            if (!sm3(response.body()).equals(notice.getString("sm3"))) {
                reply(exchange, 200, "{\"code\":\"20002\",\"msg\":\"sm3 mismatch\"}");
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        reply(exchange, 200, "{\"code\":\"10000\",\"msg\":\"received\"}");
    }

    private static String sm3(byte[] bytes) {
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return Hex.encodeHexString(result);
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
