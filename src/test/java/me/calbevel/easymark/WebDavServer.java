/*
 * Runs an rclone WebDAV process that serves a data folder inside a new temp folder, on a port
 * picked by binding port 0 on 127.0.0.1. The constructor builds the command, sends the process
 * output to rclone.log, and blocks until the port accepts connections. start gives plain HTTP and
 * startTls adds the certificate and key options. Tests write files under root, or through
 * file(relative), and reach them at url(). close stops the process and deletes the whole temp
 * folder.
 */
package me.calbevel.easymark;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper, not a test: a real WebDAV server, `rclone serve webdav`, over a temp folder on a free
 * 127.0.0.1 port (with a cert and key: HTTPS). The folder's listing is read fresh on every request,
 * so files the test writes into {@link #root} are what the server serves. Waits are bounded.
 */
public final class WebDavServer implements Closeable {

    public static final String USER = "dav";
    public static final String PASS = "secret";

    public final File root;
    private final File home;
    /**
     * The running rclone process; close must be called to stop it.
     */
    private final Process process;
    private final String url;

    /**
     * home holds data, rclone.conf and rclone.log; the extra options are added after the fixed
     * ones.
     */
    private WebDavServer(File home, String scheme, int port, List<String> extra) throws IOException {
        this.home = home;
        this.root = new File(home, "data");
        root.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("rclone", "serve", "webdav", root.getPath(),
                "--addr", "127.0.0.1:" + port, "--user", USER, "--pass", PASS,
                "--config", new File(home, "rclone.conf").getPath(), "--dir-cache-time", "0s"));
        cmd.addAll(extra);
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(home, "rclone.log")).start();
        url = scheme + "://127.0.0.1:" + port + "/";
        // If the server never listens, awaitPort closes it before throwing, so a failed
        // construction leaves no process running.
        awaitPort(port);
    }

    public static WebDavServer start() throws IOException {
        return new WebDavServer(Files.createTempDirectory("webdav").toFile(), "http", freePort(), new ArrayList<String>());
    }

    /** HTTPS with the given PEM certificate and key. */
    public static WebDavServer startTls(File certPem, File keyPem) throws IOException {
        return new WebDavServer(Files.createTempDirectory("webdav").toFile(), "https", freePort(),
                Arrays.asList("--cert", certPem.getPath(), "--key", keyPem.getPath()));
    }

    /** The server's root URL, e.g. http://127.0.0.1:PORT/. */
    public String url() {
        return url;
    }

    public File file(String relative) {
        return new File(root, relative);
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the OS choose a free port; the socket is closed on return so rclone
        // can bind that number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void awaitPort(int port) throws IOException {
        // Polls for up to 20,000 ms. Each attempt connects with a 200 ms timeout and sleeps 100 ms
        // after a failure, and a process that has exited ends the loop at once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) break;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException notYet) {
                sleep(100);
            }
        }
        // After a timeout or an early exit, rclone's own output goes into the exception message.
        String log = new String(Files.readAllBytes(new File(home, "rclone.log").toPath()));
        close();
        throw new IOException("rclone did not start on port " + port + ":\n" + log);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            // Waits up to 5 s for a normal stop, then kills the process forcibly and waits up to 5
            // s more.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Reverse order puts children before their folders, so each folder is already empty
            // when it is deleted.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // a temp folder left behind
        }
    }
}
