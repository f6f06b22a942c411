/*
 * Uploads a file over explicit FTPS by passing an FTPSClient to FtpUtil's shared store and
 * disconnect steps.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS（显式 TLS）上传工具
 */
public class FtpsUtil {

    /**
     * 同 FtpUtil.uploadFile，连接时协商加密
     */
    public static void upload(String host, int port, String account, String password, String dirPath,
                              String fileName, File file) throws IOException {
        // false selects explicit mode, where a plain connection is upgraded with AUTH TLS, rather
        // than implicit TLS from the first byte.
        FTPSClient client = new FTPSClient(false);
        client.setControlEncoding("UTF-8");
        try {
            FtpUtil.store(client, host, port, account, password, dirPath, fileName, file);
        } finally {
            FtpUtil.disconnect(client);
        }
    }
}
