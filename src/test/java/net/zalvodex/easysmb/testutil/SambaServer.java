package net.zalvodex.easysmb.testutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

/**
 * Debian's smbd on 127.0.0.1:4445, started once per test run by stubs/samba/start.sh. Another port
 * (-Deasysmb.samba.port=N, with its own folder) lets several test runs share the machine.
 */
public class SambaServer {
    public static final int PORT = Integer.getInteger("easysmb.samba.port", 4445);
    public static final String HOST = "127.0.0.1:" + PORT;
    public static final String SHARE = "share";
    public static final String PASSWORD = "secret";
    public static final File DIR = new File(PORT == 4445 ? "target/samba" : "target/samba-" + PORT).getAbsoluteFile();
    public static final File SHARE_DIR = new File(DIR, SHARE);

    /** Starts the server unless this JVM already did; returns the SMB user name. */
    public static synchronized String start() {
        if (System.getProperty("easysmb.samba") == null) {
            run("bash", "stubs/samba/start.sh", DIR.getPath(), String.valueOf(PORT), user(), PASSWORD);
            System.setProperty("easysmb.samba", "up");
            Runtime.getRuntime().addShutdownHook(new Thread(SambaServer::stop));
        }
        return user();
    }

    /**
     * Stops the server and returns once it is gone: the parent smbd and the children it forked,
     * such as the one serving a connection jcifs keeps open.
     */
    public static void stop() {
        signal("TERM");
        List<String> left = processes();
        for (int i = 0; i < 200 && !left.isEmpty(); i++) {
            sleep(50);
            left = processes();
        }
        if (!left.isEmpty()) {
            throw new IllegalStateException("smbd still runs: " + left);
        }
        new File(DIR, "pid/smbd.pid").delete();
        System.clearProperty("easysmb.samba");
    }

    /**
     * Runs the main looper until the condition holds, then holds the server (SIGSTOP): a transfer
     * under way waits, so it can't finish before the test's next step, until release().
     */
    public static void holdWhen(BooleanSupplier condition) {
        // checked every millisecond, so the transfer moves on little before it is held
        MainLooper.idleUntil(condition, 1);
        signal("STOP");
    }

    public static void release() {
        signal("CONT");
    }

    /** Sends the signal to every process of this server; one that has just exited is skipped. */
    private static void signal(String name) {
        List<String> pids = processes();
        if (!pids.isEmpty()) {
            run("sh", "-c", "kill -" + name + " " + String.join(" ", pids) + " 2>/dev/null; true");
        }
    }

    /** The live processes started with this server's config (smbd -s DIR/smb.conf), never others. */
    private static List<String> processes() {
        List<String> pids = new ArrayList<>();
        try {
            String config = new File(DIR, "smb.conf").getCanonicalPath();
            for (File process : new File("/proc").listFiles()) {
                try {
                    List<String> args = Arrays.asList(new String(Files.readAllBytes(new File(process, "cmdline").toPath()), "UTF-8").split("\0"));
                    int s = args.indexOf("-s");
                    if (s >= 0 && s + 1 < args.size() && new File(args.get(s + 1)).getCanonicalPath().equals(config)) {
                        pids.add(process.getName());
                    }
                } catch (IOException notAProcessOrGone) {
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return pids;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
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

    /**
     * Saves a server as ActServerEdit does (host and path end with "/"); path is the share and
     * folder, e.g. "share/" or "share/folder/". Returns its id_smb.
     */
    public static int saveServer(Context context, String name, String path, String color) {
        ContentValues server = new ContentValues();
        server.put("smb_name", name);
        server.put("smb_domain", "");
        server.put("smb_host", HOST + "/");
        server.put("smb_path", path);
        server.put("smb_username", user());
        server.put("smb_password", PASSWORD);
        server.put("smb_color", color);
        SQLiteDatabase db = new SmbDatabaseHelper(context).getWritableDatabase();
        int id = (int) db.insert("smb", null, server);
        db.close();
        return id;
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
