/*
 * Uploads files over SFTP with JSch, holding one session and one sftp channel per instance.
 * connect must run before upload, and close releases both. upload works from the channel's current
 * directory, so a later upload with a relative path continues from where the previous directory
 * walk ended.
 */
package kd.eafc.common.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

/**
 * SFTP 上传工具：connect 后 upload，最后 close
 */
public class SftpUtil {

    private static final int DEFAULT_PORT = 22;
    /**
     * Milliseconds, used for both the session connect and the channel connect.
     */
    private static final int TIMEOUT = 30000;

    private final String host;
    private final int port;
    private final String account;
    private final String password;
    /**
     * Null until connect runs; close skips whichever one was never opened.
     */
    private Session session;
    private ChannelSftp channel;

    /**
     * @param port 端口，小于等于 0 时用默认端口 22
     */
    public SftpUtil(String host, int port, String account, String password) {
        this.host = host;
        this.port = port > 0 ? port : DEFAULT_PORT;
        this.account = account;
        this.password = password;
    }

    public void connect() throws JSchException {
        session = new JSch().getSession(account, host, port);
        session.setPassword(password);
        // 接收方配置中没有主机公钥，不做主机公钥校验
        session.setConfig("StrictHostKeyChecking", "no");
        // Blocks for up to 30 seconds while the handshake and password authentication complete.
        session.connect(TIMEOUT);
        // The sftp channel runs over the authenticated session, so it can only be opened after
        // session.connect.
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(TIMEOUT);
    }

    /**
     * 上传本地文件到远程目录（目录不存在时逐级创建），文件名不变
     */
    public void upload(String localPath, String remoteDir) throws SftpException {
        // An absolute remoteDir goes back to the server root first; a relative one continues from
        // the channel's current directory.
        if (remoteDir.startsWith("/")) {
            channel.cd("/");
        }
        for (String part : remoteDir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            try {
                channel.cd(part);
            } catch (SftpException e) {
                channel.mkdir(part);
                channel.cd(part);
            }
        }
        // Stores the file in the directory just entered under the local file's base name, so
        // /tmp/x/a.zip is written there as a.zip.
        channel.put(localPath, new File(localPath).getName());
    }

    public void close() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }
}
