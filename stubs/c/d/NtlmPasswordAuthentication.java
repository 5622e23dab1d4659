/*
 * Stand-in for jcifs' NtlmPasswordAuthentication (jcifs.smb.NtlmPasswordAuthentication; the code
 * also names it c.d.s). The real class is final, so this one holds a real jcifs 1.3.17 one.
 */
package c.d;

public class NtlmPasswordAuthentication {

    final jcifs.smb.NtlmPasswordAuthentication auth;

    public NtlmPasswordAuthentication(String domain, String username, String password) {
        auth = new jcifs.smb.NtlmPasswordAuthentication(domain, username, password);
    }
}
