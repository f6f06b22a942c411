/*
 * Requests an access token from the system's open API by posting the app credentials and an
 * integration user as JSON to the token path appended to the given base URL. A failed request and
 * a response without a non-blank access_token both surface as IOException, so a caller gets either
 * a token or an exception.
 */
package kd.eafc.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统开放接口的访问令牌
 */
public class CQAuthUtil {

    /**
     * 令牌接口（相对系统地址）
     */
    public static final String TOKEN_PATH = "/api/accessToken";

    /**
     * 以第三方应用（appId、appSecret）和集成用户向系统（erpUrl）申请 access_token
     */
    public static String getAccessToken(String tenantId, String accountId, String appId, String appSecret,
                                        String user, String userType, String erpUrl) throws IOException {
        JSONObject reqJson = new JSONObject();
        reqJson.put("tenantid", tenantId);
        reqJson.put("accountId", accountId);
        reqJson.put("appId", appId);
        reqJson.put("appSecret", appSecret);
        reqJson.put("user", user);
        reqJson.put("usertype", userType);
        // doPost returns null on any transport error or non-2xx status, and that null becomes the
        // IOException below.
        String result = HttpClientUtil.doPost(erpUrl + TOKEN_PATH, reqJson.toJSONString(), "UTF-8");
        if (result == null) {
            throw new IOException("access token request failed: " + erpUrl + TOKEN_PATH);
        }
        // Only the top-level access_token field is read; when it is missing or blank, the whole
        // response text goes into the exception message.
        String accessToken = JSONObject.parseObject(result).getString("access_token");
        if (StringUtils.isBlank(accessToken)) {
            throw new IOException("no access token in response: " + result);
        }
        return accessToken;
    }
}
