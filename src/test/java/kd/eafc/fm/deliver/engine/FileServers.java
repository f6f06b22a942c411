package kd.eafc.fm.deliver.engine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The receivers' file servers, started in this JVM on 127.0.0.1: FTP, FTPS (explicit TLS) and SFTP, each with the
 * one account USER/PASSWORD and its own root folder.
 */
final class FileServers implements AutoCloseable {

    static final String USER = "receiver";
    static final String PASSWORD = "receiver-pwd";

    final Path ftpRoot;
    final Path ftpsRoot;
    final Path sftpRoot;
    final int ftpPort;
    final int ftpsPort;
    final int sftpPort;
    private final FtpServer ftp;
    private final FtpServer ftps;
    private final SshServer sftp;

    FileServers() throws Exception {
        // All roots, the host key and the keystore sit under one temporary folder per instance.
        Path base = Files.createTempDirectory("receiver");
        ftpRoot = Files.createDirectories(base.resolve("ftp"));
        ftpsRoot = Files.createDirectories(base.resolve("ftps"));
        sftpRoot = Files.createDirectories(base.resolve("sftp"));
        ftp = ftpServer(ftpRoot, null);
        ftps = ftpServer(ftpsRoot, keystore(base));
        // Port 0 was requested, so the real port is read from the listener named default after
        // start.
        ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
        ftpsPort = ((DefaultFtpServer) ftps).getListener("default").getPort();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        // The host key is generated on first start and kept in hostkey.ser in the temporary
        // folder.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(base.resolve("hostkey.ser")));
        // Only the USER/PASSWORD pair is accepted; the session is not consulted.
        sftp.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Clients see sftpRoot as /, so a receiver folder such as /in4 lands in sftpRoot/in4.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sftp.start();
        sftpPort = sftp.getPort();
    }

    private static FtpServer ftpServer(Path root, File keystore) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        // With a keystore, the listener offers explicit TLS: clients connect in plain text and
        // then upgrade, because implicit SSL is off.
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            // keystore() creates the store with PASSWORD as both store and key password, so the
            // same constant opens it.
            ssl.setKeystorePassword(PASSWORD);
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(false);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.toString());
        // Write permission lets uploads create folders and files under the home directory.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        // start binds the port, so the caller can read it as soon as this returns.
        server.start();
        return server;
    }

    /** A self-signed server key made by the JDK's keytool. */
    private static File keystore(Path dir) throws Exception {
        File file = dir.resolve("ftps.jks").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-storetype", "JKS", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so a full pipe cannot stall
        // keytool.
        keytool.getInputStream().readAllBytes();
        // Any nonzero exit aborts the constructor.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    @Override
    public void close() throws Exception {
        // The servers stop in order; an exception from one stop skips the ones after it.
        ftp.stop();
        ftps.stop();
        sftp.stop();
    }
}
