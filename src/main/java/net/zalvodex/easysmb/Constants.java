/*
 * Groups app-wide constant values in nested interfaces and classes: file extension and MIME lists,
 * status and toggle codes, request and notification ids, sort keys, severity levels, interruption
 * reason texts and transfer direction codes. Fields declared directly in the interfaces are
 * implicitly public static final. The ints inside the nested classes are public static but not
 * final, so they are not compile-time constants and cannot serve as switch case labels.
 */
package net.zalvodex.easysmb;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public interface FileTypes {
        /**
         * Arrays.asList returns fixed-size lists, so add or remove throws
         * UnsupportedOperationException. Entries are lowercase and have no leading dot.
         */
        List<String> textExtensions = Arrays.asList("txt", "ini", "log");
        List<String> videoExtensions = Arrays.asList("flv");
        List<String> webExtensions = Arrays.asList("html", "xml", "xsl", "php", "css", "sql", "asp", "aspx", "jsp", "json");
        /**
         * These two lists mix MIME types with bare extensions, so one list can match either form.
         */
        List<String> archiveTypes = Arrays.asList("application/zip", "application/rar", "application/7z", "7z");
        List<String> apkTypes = Arrays.asList("application/vnd.android.package-archive", "apk");
        List<String> executableExtensions = Arrays.asList("bat","cmd","com","cpl","exe","gadget","inf","ins","inx","isu","job","jse","lnk","msc","msi","msp","mst","paf","pif","ps1","reg","rgs","scr","sct","shb","shs","u3p","vb","vbe","vbs","vbscript","ws","wsf","whs");
        List<String> scriptExtensions = Arrays.asList("action","app","command","ipa","osx","workflow");
        List<String> binaryExtensions = Arrays.asList("bin","csh","ksh","out","run");
    }

    public interface StatusCodes {
        class Basic {
            public static int idle = 0;
            public static int active = 1;
        }
        class Extended {
            /**
             * Extended.running has the same value, 1, as Basic.active. The other extended states
             * are 2, 3 and 4.
             */
            public static int paused = 2;
            public static int running = 1;
            public static int finished = 3;
            public static int failed = 4;
        }
    }

    public interface Choices {
        class Toggle {
            public static int off = 0;
            public static int on = 1;
        }
    }

    public interface RequestCodes {
        class Ids {
            /**
             * The ids run from 743 to 750. 750 is declared before 749.
             */
            public static int requestCode743 = 743;
            public static int requestCode744 = 744;
            public static int requestCode745 = 745;
            public static int requestCode746 = 746;
            public static int requestCode747 = 747;
            public static int requestCode748 = 748;
            public static int requestCode750 = 750;
            public static int requestCode749 = 749;
            // Notification states the transfer services build their notifications from.
            public static int paused = 751;
            public static int running = 752;
            public static int aborting = 753;
            public static int completed = 754;
            public static int limitReached = 755;
            public static int starting = 756;
            public static int initializing = 757;
            public static int finished = 758;
            public static int inProgress = 759;
            public static int upgradeRequired = 760;
            /**
             * The notification states take consecutive values from 751 to 761, after the request
             * ids.
             */
            public static int stopped = 761;
        }
    }

    /**
     * Sort keys of the local and remote file lists. They match the StatusCodes values the stored
     * sort preferences and FileOps.FileComparator use: any other key sorts folders first, then by
     * name.
     */
    public interface Sort {
        class By {
            public static int name = 2;
            public static int date = 3;
            public static int size = 4;
        }
        class Order {
            public static int asc = 0;
        }
    }

    public interface Severity {
        class Levels {
            /**
             * The levels increase with severity: low 0, medium 1, high 2.
             */
            public static int low = 0;
            public static int medium = 1;
            public static int high = 2;
        }
    }

    public interface Transfer {
        class Interruption {
            /**
             * Interruption reasons are full text strings, so they must be compared with equals
             * rather than ==.
             */
            public static String noInterruption = "no interruption";
            public static String byUser = "Interruption by user";
            public static String byInternet = "Interruption by internet";
            public static String bySmbConnection = "Interruption by smb connection";
            public static String byService = "Interruption by service";
            public static String byAb = "Interruption by ab";
        }
        class Direction {
            /**
             * Not numbered in declaration order: download is 0, upload 1 and copy 2.
             * ActUncompletedTransfers compares opr_type against these values.
             */
            public static int upload = 1;
            public static int download = 0;
            public static int copy = 2;
        }
    }
}
