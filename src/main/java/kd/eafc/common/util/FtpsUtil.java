package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS（显式 TLS）上传工具
 */
public class FtpsUtil {

    /**
     * 上传文件到 FTPS 服务器的目录（目录不存在时逐级创建），失败时抛出异常
     *
     * @param host     服务器地址
     * @param port     端口，小于等于 0 时用默认端口 21
     * @param account  账号
     * @param password 密码
     * @param dirPath  远程目录
     * @param fileName 远程文件名
     * @param file     本地文件
     */
    public static void upload(String host, int port, String account, String password, String dirPath,
                              String fileName, File file) throws IOException {
        FTPSClient client = new FTPSClient(false);
        client.setControlEncoding("UTF-8");
        try {
            FtpUtil.store(client, host, port, account, password, dirPath, fileName, file);
        } finally {
            FtpUtil.disconnect(client);
        }
    }
}
