/*
 * Starts a real smbd for the network tests and stops it again. The constructor builds share and
 * state folders in a new temp dir, picks a port, writes the config and user map, and registers the
 * share user's password with smbpasswd. It then launches smbd in the foreground and blocks until
 * the port accepts connections. Callers reach it through port and url, seed share contents with
 * write, and must call stop when done so the child process ends.
 */
package com.priribex.android.tools.wifisyncr;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's smbd on a free loopback port, with a guest share "public" and a share "private" for
 * user USER with password PASSWORD, both served from folders under a temp dir.
 */
public final class SambaServer {

    /**
     * The login the client uses for the private share. The user map turns it into the local
     * account daemon, which is the one smbpasswd registers and valid users admits.
     */
    public static final String USER = "anna";
    public static final String PASSWORD = "secret";

    public final File dir;
    public final File publicShare;
    public final File privateShare;
    public final int port;
    private final Process process;

    public SambaServer() throws Exception {
        dir = Files.createTempDirectory("samba").toFile();
        // The guest and the share's user must be able to reach the shares.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        publicShare = new File(dir, "public");
        privateShare = new File(dir, "private");
        publicShare.mkdirs();
        privateShare.mkdirs();
        // Every folder the config names under var is created up front, so smbd's locks, state and
        // password database stay inside the temp dir.
        for (String sub : new String[] {"private", "lock", "state", "cache", "ncalrpc", "pid"}) {
            new File(dir, "var/" + sub).mkdirs();
        }
        // Binding to port 0 lets the system pick a free port. The socket is closed at once so smbd
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String var = dir + "/var/";
        write(new File(dir, "users.map"), "daemon = " + USER + "\n");
        write(new File(dir, "smb.conf"), "[global]\n"
                + "interfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port + "\n"
                + "disable netbios = yes\nserver min protocol = NT1\n"
                + "map to guest = Bad User\nrpc start on demand helpers = no\n"
                + "lock directory = " + var + "lock\nstate directory = " + var + "state\n"
                + "cache directory = " + var + "cache\npid directory = " + var + "pid\n"
                + "private dir = " + var + "private\nncalrpc dir = " + var + "ncalrpc\n"
                + "passdb backend = tdbsam:" + var + "private/passdb.tdb\nlog file = " + dir + "/log\n"
                + "username map = " + dir + "/users.map\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "[public]\npath = " + publicShare + "\nread only = yes\nguest ok = yes\n"
                + "[private]\npath = " + privateShare + "\nread only = yes\nvalid users = daemon\n");
        // With -s, smbpasswd reads the new password twice from standard input, which is why the
        // line is written twice below.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-L", "-a", "-s", "daemon")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.log")).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A non-zero exit means the account was not added, so the private share could not be
        // opened and set-up stops here. Details are in smbpasswd.log.
        if (passwd.waitFor() != 0) {
            throw new IOException("smbpasswd failed");
        }
        process = new ProcessBuilder("smbd", "-F", "-s", dir + "/smb.conf", "--debug-stdout", "-d", "1")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log"))
                .redirectInput(new File("/dev/null")).start();
        // Tries a TCP connect every 50 ms for up to 20 seconds. If the process has died or the
        // deadline has passed, the wait ends with smbd's log in the exception.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IOException("smbd did not start: "
                            + new String(Files.readAllBytes(new File(dir, "smbd.log").toPath())));
                }
                Thread.sleep(50);
            }
        }
    }

    /** smb://127.0.0.1:port/path */
    public String url(String path) {
        return "smb://127.0.0.1:" + port + "/" + path;
    }

    /**
     * Creates missing parent folders, then writes the text as UTF-8, replacing earlier content.
     * Returns the file.
     */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Waiting after destroy makes sure the daemon has exited before the caller goes on.
     */
    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
