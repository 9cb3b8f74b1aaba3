/*
 * Runs a local Prosody process for the tests and redirects the app's XMPP host and port to it.
 * start kills any leftover process, rebuilds target/xmpp, fills the config template, and launches
 * Prosody in the foreground. It then polls the port until Prosody accepts and only after that
 * rewrites XmppConnectionUtils. The constructor records the app's old host and port before start
 * overwrites them, so stop can put them back. register and registerMembers call prosodyctl against
 * the same generated config, so they only work between start and stop.
 */
package com.lorrazo.hkep;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Starts the XMPP server stand-in (Debian's Prosody with the config and modules of stubs/xmpp, in
 * place of Openfire) for the tests and the start, and points the app's XmppConnectionUtils at it.
 * The config is copied to target/xmpp/ with that folder and a free loopback port filled in; the
 * data folder starts empty each time. The app's XMPP domain stays as the code has it.
 * <pre>
 * XmppStandIn xmpp = XmppStandIn.start();
 * try {
 *     xmpp.registerMembers();   // or xmpp.register("Teacher1", "Student1")
 *     ... the app logs in through XmppService.login / InteractionControler.loginOpenFire ...
 * } finally {
 *     xmpp.stop();
 * }
 * </pre>
 */
public class XmppStandIn {

    /**
     * Accounts are registered under this domain, and the login test expects the connected user to
     * end with it.
     */
    public static final String DOMAIN = "api.server.example";
    /**
     * These relative paths are resolved against the JVM's working directory once, when the class
     * loads.
     */
    private static final File STUBS = new File("stubs/xmpp").getAbsoluteFile();
    private static final File DIR = new File("target/xmpp").getAbsoluteFile();
    private static final File MEMBERS = new File("stubs/server/data/members.json").getAbsoluteFile();

    private final Process mProcess;
    private final File mConfig;
    private final int mPort;
    /**
     * Read in the constructor, which start calls before it rewrites the host and port, so these
     * hold the values that stop restores.
     */
    private final String mOldHost;
    private final int mOldPort;

    private XmppStandIn(Process process, File config, int port) {
        mProcess = process;
        mConfig = config;
        mPort = port;
        mOldHost = XmppConnectionUtils.SERVER_HOST;
        mOldPort = XmppConnectionUtils.SERVER_PORT;
    }

    /** Starts Prosody on a free loopback port, waits until it accepts, and points the app at it. */
    public static XmppStandIn start() throws IOException, InterruptedException {
        // This must run before the folder is deleted, because it finds the old process through the
        // pid file inside DIR.
        killStale();
        // The run call throws IOException if rm exits non-zero, which aborts the start.
        run("rm", "-rf", DIR.getPath());
        new File(DIR, "data").mkdirs();
        new File(DIR, "logs").mkdirs();
        new File(DIR, "certs").mkdirs();
        new File(DIR, "modules").mkdirs();
        // Only files named mod_*.lua are copied into the modules folder; the config template is
        // read separately below.
        for (File f : STUBS.listFiles()) {
            if (f.getName().startsWith("mod_") && f.getName().endsWith(".lua")) {
                Files.copy(f.toPath(), new File(DIR, "modules/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port = freePort();
        String cfg = new String(Files.readAllBytes(new File(STUBS, "prosody.cfg.lua").toPath()), StandardCharsets.UTF_8);
        File config = new File(DIR, "prosody.cfg.lua");
        // Both placeholders are substituted in the template text; for example, @PORT@ becomes
        // 41234 when freePort returned 41234.
        Files.write(config.toPath(), cfg.replace("@DIR@", DIR.getPath()).replace("@PORT@", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));

        // The -F flag keeps Prosody in the foreground, so this Process is the server itself and
        // destroy in stop ends it; its merged output goes to logs/console.txt.
        Process process = new ProcessBuilder("prosody", "--config", config.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(DIR, "logs/console.txt")).start();
        XmppStandIn server = new XmppStandIn(process, config, port);
        // Polls every 50 ms for up to 10 s, and each probe waits at most 200 ms. A Prosody that
        // exits early fails at once instead of waiting out the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!server.accepts()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                process.destroy();
                throw new IOException("prosody did not start on port " + port + "; see " + DIR + "/logs");
            }
            Thread.sleep(50);
        }
        // Drops any connection made with the previous settings before the host and port are
        // switched.
        XmppConnectionUtils.closeConnection();
        XmppConnectionUtils.SERVER_HOST = "127.0.0.1";
        XmppConnectionUtils.SERVER_PORT = port;
        return server;
    }

    /** Registers each member as the app logs in: lowercased member code, password with '@' as '#'. */
    public void register(String... membercodes) throws IOException, InterruptedException {
        for (String code : membercodes) {
            // Example: member code "Ann@X" gives user "ann@x" with password "Ann#X"; a non-zero
            // prosodyctl exit, such as for an existing user, throws from run.
            run("prosodyctl", "--config", mConfig.getPath(), "register",
                    code.toLowerCase(), DOMAIN, code.replaceAll("@", "#"));
        }
    }

    /** Registers every member of the stand-in server's member list. */
    public void registerMembers() throws IOException, InterruptedException {
        // Expects a JSON object whose "members" array holds objects with a string "membercode";
        // any other shape throws while parsing or casting.
        Reader reader = new InputStreamReader(new FileInputStream(MEMBERS), StandardCharsets.UTF_8);
        try {
            for (JsonElement member : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("members")) {
                register(((JsonObject) member).get("membercode").getAsString());
            }
        } finally {
            reader.close();
        }
    }

    public int getPort() {
        return mPort;
    }

    /** Closes the app's connection, stops Prosody and points the app back where it was. */
    public void stop() throws InterruptedException {
        // The connection is closed first so the app keeps no session to a server that is about to
        // stop.
        XmppConnectionUtils.closeConnection();
        XmppConnectionUtils.SERVER_HOST = mOldHost;
        XmppConnectionUtils.SERVER_PORT = mOldPort;
        // destroy is followed by waitFor so the process has ended before the next start reuses
        // DIR.
        mProcess.destroy();
        mProcess.waitFor();
    }

    /**
     * Returns true as soon as a TCP connect to the port succeeds within 200 ms; the socket is
     * always closed afterwards.
     */
    private boolean accepts() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", mPort), 200);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Ends a Prosody left running by an earlier test JVM, found by the pid file and its config path. */
    private static void killStale() throws IOException, InterruptedException {
        File pidFile = new File(DIR, "prosody.pid");
        if (!pidFile.exists()) {
            return;
        }
        // The pid must be all digits, and its /proc cmdline must contain DIR's path. This way a
        // reused pid that belongs to some other program is left alone.
        String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        File cmdline = new File("/proc/" + pid + "/cmdline");
        if (pid.matches("\\d+") && cmdline.exists()
                && new String(Files.readAllBytes(cmdline.toPath()), StandardCharsets.UTF_8).contains(DIR.getPath())) {
            run("kill", pid);
        }
    }

    /**
     * Port 0 lets the OS pick a free port on the loopback address. The socket is closed again at
     * once so Prosody can bind that port.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * All output is read before waitFor so a full pipe cannot stall the child. A non-zero exit
     * raises IOException with the command and its output.
     */
    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + " failed: " + out);
        }
    }
}
