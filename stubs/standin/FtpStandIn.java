package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the company's FTP server: Apache FtpServer on 127.0.0.1:21 (the port the app's
 * FTPClient uses by default), one user with the login and password Activity2SendData gives, and a
 * home folder in a temporary directory holding Pool/Docs/Ch-Znak. The app reaches it once its
 * setting Function.KEY_FTP_HOST is 127.0.0.1.
 */
public class FtpStandIn {

    public final File home;
    private final FtpServer server;

    public FtpStandIn() throws Exception {
        home = Files.createTempDirectory("ftp-stand-in").toFile();
        new File(home, "Pool/Docs/Ch-Znak").mkdirs();

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);

        BaseUser user = new BaseUser();
        user.setName("<FTP_LOGIN>");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    public File folder() {
        return new File(home, "Pool/Docs/Ch-Znak");
    }

    public void stop() {
        server.stop();
    }
}
