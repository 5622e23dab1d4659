/*
 * Stand-in for zip4j's ZipParameters (net.lingala.zip4j.model.ZipParameters): the real zip4j
 * 1.3.2 parameters, with the setters under the names the app calls.
 */
package net.a.a.e;

import net.lingala.zip4j.model.ZipParameters;

public class l extends ZipParameters {

    /** setCompressionMethod */
    public void a(int method) {
        setCompressionMethod(method);
    }

    /** setEncryptionMethod */
    public void b(int method) {
        setEncryptionMethod(method);
    }

    /** setCompressionLevel */
    public void c(int level) {
        setCompressionLevel(level);
    }

    /** setAesKeyStrength */
    public void d(int strength) {
        setAesKeyStrength(strength);
    }

    /** setEncryptFiles */
    public void a(boolean encrypt) {
        setEncryptFiles(encrypt);
    }

    /** setReadHiddenFiles */
    public void b(boolean readHidden) {
        setReadHiddenFiles(readHidden);
    }

    /** setPassword */
    public void a(String password) {
        setPassword(password);
    }

    /** setRootFolderInZip */
    public void b(String folder) {
        setRootFolderInZip(folder);
    }
}
