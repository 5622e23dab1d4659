package net.zalvodex.easysmb.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Scanner;

/** Debian's smbd on 127.0.0.1:4445, started once per test run by stubs/samba/start.sh. */
public class SambaServer {
    public static final String HOST = "127.0.0.1:4445";
    public static final String SHARE = "share";
    public static final String PASSWORD = "secret";
    public static final File DIR = new File("target/samba").getAbsoluteFile();
    public static final File SHARE_DIR = new File(DIR, SHARE);

    /** Starts the server unless this JVM already did; returns the SMB user name. */
    public static synchronized String start() {
        if (System.getProperty("easysmb.samba") == null) {
            run("bash", "stubs/samba/start.sh", DIR.getPath(), "4445", user(), PASSWORD);
            System.setProperty("easysmb.samba", "up");
            Runtime.getRuntime().addShutdownHook(new Thread(SambaServer::stop));
        }
        return user();
    }

    public static void stop() {
        File pid = new File(DIR, "pid/smbd.pid");
        try {
            if (pid.exists()) {
                run("kill", new String(Files.readAllBytes(pid.toPath())).trim());
                pid.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.clearProperty("easysmb.samba");
    }

    public static String user() {
        return System.getProperty("user.name");
    }

    /** A fresh, empty folder on the share, also reachable on disk. */
    public static File freshFolder(String name) {
        File folder = new File(SHARE_DIR, name);
        run("rm", "-rf", folder.getPath());
        folder.mkdirs();
        return folder;
    }

    private static void run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            Scanner scanner = new Scanner(p.getInputStream()).useDelimiter("\\A");
            String out = scanner.hasNext() ? scanner.next() : "";
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
