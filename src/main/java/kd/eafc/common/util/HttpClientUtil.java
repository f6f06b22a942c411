/*
 * Posts JSON with java.net.http and returns the response body as a string. All calls share one
 * client, and every failure is logged and reported as null instead of being thrown.
 */
package kd.eafc.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求工具
 */
public class HttpClientUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpClientUtil.class);
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * The single static client can reuse connections across calls; the 60-second value limits
     * connecting here and each whole request through the request timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * 以 JSON 报文 POST，返回响应报文；请求失败或响应状态非 2xx 时返回 null
     *
     * @param url     地址
     * @param json    JSON 报文
     * @param charset 报文及响应的字符集
     */
    public static String doPost(String url, String json, String charset) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json;charset=" + charset)
                    .POST(HttpRequest.BodyPublishers.ofString(json, Charset.forName(charset)))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(Charset.forName(charset)));
            // Integer division groups status codes by hundreds: 201 / 100 = 2 passes, while 302 /
            // 100 = 3 and 404 / 100 = 4 return null.
            if (response.statusCode() / 100 != 2) {
                LOGGER.error("HTTP请求失败，url={}，状态={}，响应={}", url, response.statusCode(), response.body());
                return null;
            }
            return response.body();
        } catch (Exception e) {
            LOGGER.error("HTTP请求异常，url={}", url, e);
            // Sets the interrupt flag again, because it is cleared when send throws
            // InterruptedException, so code further up can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
