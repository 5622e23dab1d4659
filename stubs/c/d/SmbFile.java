/*
 * Stand-in for jcifs' SmbFile (jcifs.smb.SmbFile; the code also names it c.d.bc) under the member
 * names the app calls. It holds a real jcifs 1.3.17 SmbFile and hands every call on to it; an
 * SmbException jcifs throws comes out as bb.
 */
package c.d;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;

public class SmbFile {

    final jcifs.smb.SmbFile file;

    SmbFile(jcifs.smb.SmbFile file) {
        this.file = file;
    }

    public SmbFile(String url, NtlmPasswordAuthentication auth) throws MalformedURLException {
        this(new jcifs.smb.SmbFile(url, auth.auth));
    }

    /** getName */
    public String j() {
        return file.getName();
    }

    /** getPath */
    public String k() {
        return file.getPath();
    }

    /** exists */
    public boolean q() throws bb {
        try {
            return file.exists();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** isDirectory */
    public boolean r() throws bb {
        try {
            return file.isDirectory();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** isFile */
    public boolean s() throws bb {
        try {
            return file.isFile();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** listFiles */
    public SmbFile[] u() throws bb {
        try {
            jcifs.smb.SmbFile[] files = file.listFiles();
            SmbFile[] result = new SmbFile[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = new SmbFile(files[i]);
            }
            return result;
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** delete */
    public void y() throws bb {
        try {
            file.delete();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** length */
    public long z() throws bb {
        try {
            return file.length();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** mkdir */
    public void A() throws bb {
        try {
            file.mkdir();
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    /** renameTo */
    public void a(SmbFile dest) throws bb {
        try {
            file.renameTo(dest.file);
        } catch (SmbException e) {
            throw new bb(e);
        }
    }

    public void connect() throws IOException {
        file.connect();
    }

    public InputStream getInputStream() throws IOException {
        return file.getInputStream();
    }

    public long getLastModified() {
        return file.getLastModified();
    }
}
