/*
 * Uploads one local file to an FTP server. uploadFile builds a plain client and hands it to store,
 * which FtpsUtil also calls with an FTPS client, so the connect, login, optional data-channel
 * protection, transfer mode, directory walk and upload sequence exists only here. disconnect
 * always runs in a finally block, and every failed step becomes an IOException that carries the
 * server's last reply.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP 上传工具
 */
public class FtpUtil {

    private static final Log LOGGER = LogFactory.getLog(FtpUtil.class);

    /**
     * 上传文件到 FTP 服务器的目录（目录不存在时逐级创建），失败时抛出异常
     *
     * @param host     服务器地址
     * @param port     端口，小于等于 0 时用默认端口 21
     * @param account  账号
     * @param password 密码
     * @param dirPath  远程目录
     * @param fileName 远程文件名
     * @param file     本地文件
     */
    public static void uploadFile(String host, int port, String account, String password, String dirPath,
                                  String fileName, File file) throws IOException {
        FTPClient client = new FTPClient();
        // Set before connecting so that commands with non-ASCII directory or file names are sent
        // as UTF-8.
        client.setControlEncoding("UTF-8");
        try {
            store(client, host, port, account, password, dirPath, fileName, file);
        } finally {
            disconnect(client);
        }
    }

    /**
     * 连接、登录、进入目录并以二进制被动模式上传；FTPS 客户端连接时协商加密
     */
    static void store(FTPClient client, String host, int port, String account, String password, String dirPath,
                      String fileName, File file) throws IOException {
        // A non-positive port falls back to 21, so port 0 connects to host:21.
        client.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);
        // A successful connect does not mean the server accepted the session, so the greeting
        // reply code is checked separately.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("FTP server refused connection: " + client.getReplyString());
        }
        // login returns false instead of throwing when the credentials are rejected.
        if (!client.login(account, password)) {
            throw new IOException("FTP login failed: " + client.getReplyString());
        }
        // PBSZ and PROT are sent after login and before any transfer, the point at which the
        // protocol applies them to later data connections.
        if (client instanceof FTPSClient) {
            // 数据通道同样加密
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
        // Binary type sends the file bytes unchanged, whereas ASCII type can rewrite line endings
        // inside PDFs and archives.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // Passive mode makes the client open the data connection, which works when the client is
        // behind NAT or a firewall.
        client.enterLocalPassiveMode();
        // The working directory is changed before storing, so fileName is resolved inside dirPath.
        changeToDir(client, dirPath);
        // The local stream is closed whether or not the upload succeeds.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            if (!client.storeFile(fileName, in)) {
                throw new IOException("FTP upload failed: " + client.getReplyString());
            }
        }
        LOGGER.info("FTP上传成功，dir={}，file={}", dirPath, fileName);
    }

    private static void changeToDir(FTPClient client, String dirPath) throws IOException {
        // An absolute path starts from the server root; a relative path starts from the login
        // directory.
        if (dirPath.startsWith("/")) {
            client.changeWorkingDirectory("/");
        }
        // Empty segments from leading, trailing or doubled slashes are skipped, so /a//b/ visits a
        // and then b.
        for (String part : dirPath.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!client.changeWorkingDirectory(part)) {
                // A missing segment is created and then entered; if either step fails, the upload
                // stops with the full path and the server reply.
                if (!client.makeDirectory(part) || !client.changeWorkingDirectory(part)) {
                    throw new IOException("FTP cannot enter directory " + dirPath + ": " + client.getReplyString());
                }
            }
        }
    }

    /**
     * Package-private so FtpsUtil can share it; errors from logout or disconnect are logged and
     * not thrown, so they do not replace an exception thrown by the upload.
     */
    static void disconnect(FTPClient client) {
        if (client.isConnected()) {
            try {
                client.logout();
                client.disconnect();
            } catch (IOException e) {
                LOGGER.error("FTP disconnect error", e);
            }
        }
    }
}
